/*
 * Implements the back key for the browser screen, using fields shared with BrowserActivity.
 */
package support;

import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import app.web.browser.BrowserActivity;

/**
 * Back goes back in the WebView while it has history; otherwise a second press within
 * delayMillis of the first finishes the activity, and a first press shows the exit hint.
 */
public final class BackCallback extends OnBackPressedCallback {
    public final BrowserActivity activity;

    public BackCallback(BrowserActivity activity) {
        // Enabled from creation, so it handles every back press while it is registered.
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        WebView webView = activity.webView;
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        long now = System.currentTimeMillis();
        // Example: a hint shown at 10000 ms, then a press at 11500 ms exits, since 1500 < 2000. A
        // press at 12500 ms instead shows the hint again and restarts the window.
        if (now - activity.lastTime < activity.delayMillis) {
            activity.finish();
            return;
        }
        activity.lastTime = now;
        activity.toast = Toast.makeText(activity, "再按一次退出", Toast.LENGTH_SHORT);
        activity.toast.show();
    }
}
