/*
 * Runs one of five UI actions on the host activity, chosen by mode. Modes 0 to 2 show fixed short
 * error toasts, and modes 0 and 2 also log a failed MediaStore entry under the DownloadFile and
 * SaveImage tags. Mode 3 shows the progress bar, and any other mode hides it.
 */
package app.download;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.web.browser.BrowserActivity;

public final class ProgressBarUpdater implements Runnable {
    public final int mode;
    public final BrowserActivity activity;

    public ProgressBarUpdater(BrowserActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        BrowserActivity host = this.activity;
        switch(this.mode) {
            case 0: {
                int flag = BrowserActivity.FLAG_NONE;
                Log.e("DownloadFile", "Failed to create MediaStore entry");
                Toast.makeText(host, "\u4E0B\u8F7D\u6587\u4EF6\u5931\u8D25: \u65E0\u6CD5\u521B\u5EFA\u6587\u4EF6", 0).show();
                return;
            }
            case 1: {
                int flag = BrowserActivity.FLAG_NONE;
                // Mode 1 only shows a toast and writes no log line.
                Toast.makeText(host, "\u4E0B\u8F7D\u6587\u4EF6\u5931\u8D25: \u91CD\u5B9A\u5411\u6B21\u6570\u8FC7\u591A", 0).show();
                return;
            }
            case 2: {
                int flag = BrowserActivity.FLAG_NONE;
                Log.e("SaveImage", "Failed to create MediaStore entry");
                Toast.makeText(host, "\u4FDD\u5B58\u56FE\u7247\u5931\u8D25: \u65E0\u6CD5\u521B\u5EFA\u5A92\u4F53\u6587\u4EF6", 0).show();
                return;
            }
            case 3: {
                // Mode 3 switches the bar to indeterminate mode and then makes it visible (0 is
                // View.VISIBLE). A null progressBar ends the branch in throw null, which raises
                // NullPointerException.
                ProgressBar progressBar = host.progressBar;
                if(progressBar == null) {
                    X0.d.g("progressBar");
                    throw null;
                }

                progressBar.setIndeterminate(true);
                View progressView = host.progressBar;
                if(progressView == null) {
                    X0.d.g("progressBar");
                    throw null;
                }

                progressView.setVisibility(0);
                return;
            }
            default: {
                View progressView = host.progressBar;
                if(progressView != null) {
                    // 8 is View.GONE, so the hidden bar also takes up no layout space.
                    progressView.setVisibility(8);
                    return;
                }

                X0.d.g("progressBar");
                throw null;
            }
        }
    }
}
