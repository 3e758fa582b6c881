/*
 * Routes the file chooser's result back to the activity's pending page callback.
 */
package handlers;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.web.browser.BrowserActivity;

/**
 * Hands the file chooser's result to the page's pending callback as the picked Uris (null when
 * cancelled), then clears it so it answers once.
 */
public final class ResultHandler implements ActivityResultCallback<ActivityResult> {
    public final BrowserActivity activity;

    public ResultHandler(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // A null callback means no chooser request is pending, so a stray result is ignored.
        ValueCallback callback = activity.filePathCallback;
        if (callback == null) {
            return;
        }
        // parseResult turns the result code and data Intent into a Uri array, or null when the
        // code is not RESULT_OK.
        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
        activity.filePathCallback = null;
    }
}
