package a;

import androidx.activity.ComponentActivity;

/** Stand-in for a shrunk ComponentActivity that keeps its back dispatcher in g_3. */
public class m_2 extends ComponentActivity {
    public final x_2 g_3 = new x_2(this::onBackPressed);
}
