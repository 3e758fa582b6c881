package a;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Stand-in for a shrunk back dispatcher: e is the platform dispatcher it registers with, g whether
 * it handles back now.
 */
public class x_2 {
    public OnBackInvokedDispatcher e;
    public boolean g;
    private final OnBackInvokedCallback callback;
    private boolean registered;

    public x_2(Runnable onBack) {
        callback = onBack::run;
    }

    /** Registers the back callback with e while handling, unregisters it otherwise. */
    public void c(boolean handling) {
        if (handling && !registered) {
            e.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
        } else if (!handling && registered) {
            e.unregisterOnBackInvokedCallback(callback);
        }
        registered = handling;
    }
}
