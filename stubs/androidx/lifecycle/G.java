package androidx.lifecycle;

/** Stand-in for a shrunk ViewModel that holds saved state handles. */
public class G extends ViewModel {
}
