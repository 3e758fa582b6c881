package a;

import android.window.OnBackInvokedDispatcher;

/** Stand-in for a shrunk API 33 helper. */
public final class j_2 {
    public static OnBackInvokedDispatcher a(m_2 activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
