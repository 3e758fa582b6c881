/*
 * Handles taps on browser navigation buttons, choosing one of three actions by mode. Mode 0 shows
 * the WebView again and reloads the last URL. Mode 1 goes back in history, or loads the home URL
 * from resources when there is no history. Any other mode resets the WebView with a blank page and
 * cleared history and cache, then loads the last URL again. Wherever webView or progressBar is
 * read and found null, the branch ends in throw null.
 */
package app.download;

import android.view.View;
import android.webkit.WebView;

import app.web.browser.BrowserActivity;
import app.web.browser.R;

public final class WebNavigationClickListener implements View.OnClickListener {
    public final int mode;
    public final BrowserActivity activity;

    public WebNavigationClickListener(BrowserActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch(this.mode) {
            case 0: {
                BrowserActivity host = this.activity;
                String url = host.lastUrl;
                // When no URL has been recorded, the tap does nothing and the WebView is not
                // shown.
                if(url != null) {
                    host.showWebView();
                    WebView webView = host.webView;
                    if(webView != null) {
                        webView.loadUrl(url);
                        return;
                    }

                    X0.d.g("webView");
                    throw null;
                }
                else {
                    return;
                }
            }
            case 1: {
                BrowserActivity host = this.activity;
                int flag = BrowserActivity.FLAG_NONE;
                host.showWebView();
                WebView webView = host.webView;
                if(webView != null) {
                    boolean canGoBack = webView.canGoBack();
                    // Without back history, for example on the first page loaded, the URL from
                    // R.string.app_url is loaded instead of going back.
                    if(canGoBack) {
                        webView = host.webView;
                        if(webView != null) {
                            webView.goBack();
                            return;
                        }

                        X0.d.g("webView");
                        throw null;
                    }

                    String homeUrl = host.getString(R.string.app_url);
                    X0.d.d(homeUrl, "getString(...)");
                    WebView target = host.webView;
                    if(target == null) {
                        X0.d.g("webView");
                        throw null;
                    }

                    target.loadUrl(homeUrl);
                    return;
                }

                X0.d.g("webView");
                throw null;
            }
            default: {
            BrowserActivity host = this.activity;
            // The URL is read before the reset steps, and the final reload uses this local copy.
            String url = host.lastUrl;
            if(url == null) {
                return;
            }

            View webViewView = host.webView;
            if(webViewView == null) {
                X0.d.g("webView");
                throw null;
            }

            // The WebView is hidden and the progress bar shown during the reset. errorView is
            // hidden only if it exists, while the other views must be non-null.
            webViewView.setVisibility(View.GONE);
            View progressView = host.progressBar;
            if(progressView == null) {
                X0.d.g("progressBar");
                throw null;
            }

            progressView.setVisibility(View.VISIBLE);
            View errorView = host.errorView;
            if(errorView != null) {
                errorView.setVisibility(View.GONE);
            }

            WebView webView = host.webView;
            if(webView == null) {
                X0.d.g("webView");
                throw null;
            }

            webView.loadUrl("about:blank");
            webView = host.webView;
            if(webView == null) {
                X0.d.g("webView");
                throw null;
            }

            // History is cleared after about:blank is requested. clearCache(true) also removes
            // cached files on disk, so the final reload does not reuse cached content.
            webView.clearHistory();
            webView = host.webView;
            if(webView == null) {
                X0.d.g("webView");
                throw null;
            }

            webView.clearCache(true);
            WebView reloadView = host.webView;
            if(reloadView != null) {
                reloadView.loadUrl(url);
                return;
            }

            X0.d.g("webView");
            throw null;
        }
        }
    }
}
