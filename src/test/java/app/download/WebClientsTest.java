/*
 * Drives the WebViewClient and WebChromeClient that BrowserActivity installs by calling their
 * callbacks directly on the shadow WebView. It checks the resulting progress bar, navigation
 * routing, error page, full-screen video and title handling. Small helpers build requests and
 * errors, and results are read back from views, shadows, dialogs and toasts rather than from the
 * clients' own state.
 */
package app.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.web.browser.BrowserActivity;
import app.web.browser.BrowserActivityTest;
import app.web.browser.R;

@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {
    private BrowserActivity activity;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void launch() {
        ShadowEnvironment.addExternalDir("sdcard");
        activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        web = activity.webView;
        // The clients are read from the shadow because BrowserActivity keeps no reference to them.
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    /**
     * A minimal GET request with a gesture and no headers; only the URL and the main-frame flag
     * vary between calls.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reports an error with the given code as if the WebView had failed to load url.
     */
    private void fail(String url, int code, boolean mainFrame) {
        client.onReceivedError(web, request(url, mainFrame), new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error"; }
        });
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void progressFollowsThePage() {
        client.onPageStarted(web, "https://example.org/", null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertFalse(activity.progressBar.isIndeterminate());
        chrome.onProgressChanged(web, 60);
        assertEquals(60, activity.progressBar.getProgress());
        // A main-frame request seen by shouldInterceptRequest switches the bar to indeterminate.
        client.shouldInterceptRequest(web, request("https://example.org/", true));
        assertTrue(activity.progressBar.isIndeterminate());
        // Reaching 100 leaves the bar visible; it is hidden only after the looper advances 500 ms.
        chrome.onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // A page that starts and finishes with no progress callbacks still ends with the bar
        // hidden.
        client.onPageStarted(web, "https://example.org/", null);
        client.onPageFinished(web, "https://example.org/");
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void navigationRoutesFilesImagesWebAndOtherSchemes() {
        // With storage denied, both downloads stop at the permission dialog, which keeps the test
        // off the network.
        BrowserActivityTest.denyStorage(activity);
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/a.zip", true)));
        // .webp is not among isDownloadable's extensions, yet the client routes it to saveImage,
        // whose permission log is the single SaveImage entry.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/pic.webp", true)));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(1, ShadowLog.getLogsForTag("SaveImage").size());
        // An ordinary page returns false so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/page", true)));

        // A non-web scheme is always consumed; when no app handles it, a toast names the scheme.
        assertTrue(client.shouldOverrideUrlLoading(web, request("weixin://dl/chat", true)));
        assertEquals("未安装可以处理 weixin:// 的应用", ShadowToast.getTextOfLatestToast());

        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://dl/chat"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.chat";
        app.activityInfo.name = "Chat";
        app.activityInfo.applicationInfo = activity.getApplicationInfo();
        // Once a handler resolves the intent, the client asks first and starts the intent only
        // after the positive button is pressed.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(open, app);
        assertTrue(client.shouldOverrideUrlLoading(web, request("weixin://dl/chat", true)));
        BrowserActivityTest.clickPositive();
        assertEquals(Uri.parse("weixin://dl/chat"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void errorPageExplainsTheFailureAndRetries() {
        // With no active network capabilities, even a timeout is titled as having no connection.
        fail("https://example.org/", WebViewClient.ERROR_TIMEOUT, true);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertEquals("无网络连接", text(R.id.error_title));

        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // After the network reports internet access, each error code gets its own title; codes and
        // titles pair by index.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        int[] codes = {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT,
                WebViewClient.ERROR_PROXY_AUTHENTICATION, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, WebViewClient.ERROR_UNKNOWN,
                WebViewClient.ERROR_FILE};
        String[] titles = {"找不到服务器", "连接失败", "网络连接超时", "代理服务器认证失败", "安全连接失败", "未知错误", "无法访问此网站"};
        for (int i = 0; i < codes.length; i++) {
            fail("https://example.org/", codes[i], true);
            assertEquals(titles[i], text(R.id.error_title));
        }
        // action_button reloads once and hides the error page.
        activity.findViewById(R.id.action_button).performClick();
        assertEquals(View.GONE, activity.errorView.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // Subframe errors leave the page alone.
        fail("https://example.org/frame", WebViewClient.ERROR_CONNECT, false);
        assertEquals(View.GONE, activity.errorView.getVisibility());

        fail("https://example.org/lost", WebViewClient.ERROR_CONNECT, true);
        // retry_button loads the failed URL again instead of reloading, and shows the WebView.
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals("https://example.org/lost", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());

        // Mode 2 clears the history, and the last loaded URL is still the failed one.
        new WebNavigationClickListener(activity, 2).onClick(null);
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertEquals("https://example.org/lost", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void errorForAnotherSchemeOffersToGoBackOrHome() {
        // For an unsupported scheme, the message names the scheme.
        fail("market://details?id=x", WebViewClient.ERROR_UNSUPPORTED_SCHEME, true);
        assertEquals("无法打开应用", text(R.id.error_title));
        assertEquals("未安装可以处理 market:// 的应用", text(R.id.error_message));
        web.loadUrl("https://example.org/other");
        // Without back history the action button loads app_url and hides the error page; with
        // history it goes back instead.
        activity.findViewById(R.id.action_button).performClick();
        assertEquals(activity.getString(R.string.app_url), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, activity.errorView.getVisibility());

        shadowOf(web).setCanGoBack(true);
        activity.findViewById(R.id.action_button).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void fullScreenVideoTakesTheWindowAndGivesItBack() {
        View video = new View(activity);
        AtomicInteger hidden = new AtomicInteger();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The video view is attached to the decor view, the screen turns landscape and the action
        // bar hides.
        chrome.onShowCustomView(video, hidden::incrementAndGet);
        assertSame(decor, video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(activity.getSupportActionBar().isShowing());

        AtomicInteger refused = new AtomicInteger();
        // A second request while one view is shown is refused by calling its own hide callback
        // straight away.
        chrome.onShowCustomView(new View(activity), refused::incrementAndGet);
        assertEquals(1, refused.get());

        // Hiding finishes on the looper: the view is detached, orientation and action bar are
        // restored, and the first callback is called once.
        chrome.onHideCustomView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(1, hidden.get());
    }

    @Test
    public void titleGoesToTheActionBar() {
        chrome.onReceivedTitle(web, "Example");
        assertEquals("Example", activity.getSupportActionBar().getTitle());
        // A null title is replaced by "Dialog" rather than cleared.
        chrome.onReceivedTitle(web, null);
        assertEquals("Dialog", activity.getSupportActionBar().getTitle());
    }
}
