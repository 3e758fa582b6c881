/*
 * Updates the shared toast field with a download percentage.
 */
package ui;

import android.widget.Toast;

import app.web.browser.BrowserActivity;

/** Shows a download's percentage in a toast that replaces the activity's previous one. */
public final class ProgressUpdate implements Runnable {
    public final BrowserActivity activity;
    public final int progress;
    public final int mode;

    public ProgressUpdate(BrowserActivity activity, int progress, int mode) {
        this.activity = activity;
        this.progress = progress;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Cancelling the previous toast keeps updates from queuing behind one another; this is the
        // same field BackCallback and onDestroy use.
        if (activity.toast != null) {
            activity.toast.cancel();
        }
        activity.toast = Toast.makeText(activity, "下载进度: " + progress + "%", Toast.LENGTH_SHORT);
        activity.toast.show();
    }
}
