/*
 * Reports a failed HTTP transfer by logging the connection's response code and showing a short
 * toast that contains it. Mode 0 logs under the DownloadFile tag as a file failure, and any other
 * mode logs under SaveImage as an image failure. Reading the code can throw, and that throwable is
 * passed on unchanged.
 */
package app.download;

import android.util.Log;
import android.widget.Toast;

import java.net.HttpURLConnection;

import app.web.browser.BrowserActivity;

public final class HttpErrorToastRunnable implements Runnable {
    public final int mode;
    public final HttpURLConnection connection;
    public final BrowserActivity activity;

    public HttpErrorToastRunnable(HttpURLConnection connection, BrowserActivity activity, int mode) {
        this.mode = mode;
        this.connection = connection;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            BrowserActivity host = this.activity;
            HttpURLConnection connection = this.connection;
            switch(this.mode) {
                case 0: {
                    int flag = BrowserActivity.FLAG_NONE;
                    Log.e("DownloadFile", "Failed to download file. Response code: " + connection.getResponseCode());
                    Toast.makeText(host, "\u4E0B\u8F7D\u6587\u4EF6\u5931\u8D25: HTTP " + connection.getResponseCode(), 0).show();
                    return;
                }
                default: {
                int flag = BrowserActivity.FLAG_NONE;
                Log.e("SaveImage", "Failed to download image. Response code: " + connection.getResponseCode());
                Toast.makeText(host, "\u4E0B\u8F7D\u56FE\u7247\u5931\u8D25: HTTP " + connection.getResponseCode(), 0).show();
                return;
            }
            }
        }
        catch(Throwable thrown) {
            // getResponseCode() declares IOException; rethrow it unchanged without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
