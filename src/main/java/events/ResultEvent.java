/*
 * Runnable that writes a finished download's saved Uri to the DownloadFile log; the download test
 * looks for that Uri there.
 */
package events;

import android.net.Uri;
import android.util.Log;

/** Logs where a finished download was saved. */
public final class ResultEvent implements Runnable {
    public final int mode;
    public final Uri uri;

    public ResultEvent(int mode, Uri uri) {
        this.mode = mode;
        this.uri = uri;
    }

    @Override
    public final void run() {
        Log.d("DownloadFile", "File saved: " + uri);
    }
}
