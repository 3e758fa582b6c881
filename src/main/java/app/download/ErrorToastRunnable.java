/*
 * Shows a short error toast on the given activity. Mode 0 and every other mode use different fixed
 * prefixes, each followed by the exception's message.
 */
package app.download;

import android.widget.Toast;

import app.web.browser.BrowserActivity;

public final class ErrorToastRunnable implements Runnable {
    public final int mode;
    public final BrowserActivity activity;
    public final Exception error;

    public ErrorToastRunnable(BrowserActivity activity, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0: {
                int flag = BrowserActivity.FLAG_NONE;
                // If getMessage() returns null, string concatenation makes the toast end with the
                // word null.
                Toast.makeText(this.activity, "\u4FDD\u5B58\u56FE\u7247\u5931\u8D25: " + this.error.getMessage(), 0).show();
                return;
            }
            default: {
            int flag = BrowserActivity.FLAG_NONE;
            Toast.makeText(this.activity, "\u4E0B\u8F7D\u6587\u4EF6\u5931\u8D25: " + this.error.getMessage(), 0).show();
            return;
        }
        }
    }
}
