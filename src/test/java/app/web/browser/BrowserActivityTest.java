/*
 * Drives BrowserActivity through Robolectric. Each test starts from an activity that launch() has
 * run to resumed, then feeds it intents, back presses, dialog clicks, intercepted requests,
 * chooser results or lifecycle steps and reads the outcome through shadows. The nested shadow
 * parses chooser results in place of a WebView provider, so the chooser test checks the activity's
 * own callback handling. Storage dialogs are answered through clickPositive, which idles the main
 * looper so the click's effect is recorded before assertions.
 */
package app.web.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserActivityTest.ShadowFileChooserParams.class)
public class BrowserActivityTest {
    /** Robolectric has no WebView provider to parse a chooser's result; this does it as Chromium does for one file. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;

    @Before
    public void launch() {
        // Gives the shadow environment an external directory before the activity is created; the
        // downloads test writes its files under external storage.
        ShadowEnvironment.addExternalDir("sdcard");
        // setup() takes the activity through create, start and resume, so every test begins with
        // the first page already requested.
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        activity = controller.get();
    }

    public static void denyStorage(Activity activity) {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Marking the all-files-access app op as errored for this app's uid and package is what
        // makes the storage check report false.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    /** Presses the latest dialog's positive button and lets its handler run. */
    public static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog routes button clicks through a handler message, so without idling the
        // listener has not yet run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsLayoutWithThemedBarsAndLoadsHome() {
        // The home address comes from the app_url string, and the error view stays hidden.
        assertEquals(activity.getString(R.string.app_url), shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.error_view).getVisibility());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        int primary = activity.getColor(R.color.colorPrimary);
        // The action bar container keeps its background in a private field, which is read by
        // reflection to compare with the primary colour.
        ColorDrawable background = ReflectionHelpers.getField(
                activity.findViewById(androidx.appcompat.R.id.action_bar_container), "mBackground");
        assertEquals(primary, background.getColor());
        assertEquals(primary, activity.getWindow().getStatusBarColor());
        assertEquals(primary, activity.progressBar.getProgressTintList().getDefaultColor());
        // A compat controller over the window reports whether the bars use light appearance,
        // meaning dark icons; both bars are expected to be light.
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void viewIntentsOpenOnlyWebAddresses() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"));
        // A VIEW intent at launch loads its https address instead of home.
        BrowserActivity opened = Robolectric.buildActivity(BrowserActivity.class, view).setup().get();
        assertEquals("https://example.org/a", shadowOf(opened.webView).getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/b")));
        assertEquals("http://example.org/b", shadowOf(activity.webView).getLastLoadedUrl());
        // A mailto address is ignored, so the last loaded address is still the http one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@example.org")));
        assertEquals("http://example.org/b", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThenNeedsTwoPressesToExit() {
        // While the WebView has history, back goes back in it and does not start the exit
        // sequence.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The first back with no history only shows the press-again toast.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Moving lastTime back by delayMillis + 1 puts the earlier press outside the window. If
        // lastTime was t, the gap is now over delayMillis, so this press counts as a first press
        // again, and the next immediate press, falling within the window, finishes the activity.
        activity.lastTime -= activity.delayMillis + 1;
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageCheckAsksForAccessWhileMissing() {
        // With nothing denied, the check passes and shows no dialog.
        assertTrue(util.StorageUtil.hasStoragePermission(activity));
        assertNull(ShadowDialog.getLatestDialog());

        denyStorage(activity);
        assertFalse(util.StorageUtil.hasStoragePermission(activity));
        // At the current SDK level, the dialog's positive button opens the all-files-access
        // settings screen for a result.
        clickPositive();
        assertEquals("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // At API 29 the same check instead requests the WRITE_EXTERNAL_STORAGE runtime permission.
        // The finally block puts SDK_INT back to 35 even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            assertFalse(util.StorageUtil.hasStoragePermission(activity));
            clickPositive();
            assertArrayEquals(new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void localRoutesServeAssetsResourcesAndDownloadsOnly() throws Exception {
        String host = "https://appassets.androidplatform.net";
        // The asset loader's default host routes /assets/ to app assets, with a MIME type taken
        // from the extension, and /res/ to app resources.
        WebResourceResponse asset = activity.urlInterceptor.shouldInterceptRequest(Uri.parse(host + "/assets/webkit/android-weberror.png"));
        assertEquals("image/png", asset.getMimeType());
        WebResourceResponse resource = activity.urlInterceptor.shouldInterceptRequest(Uri.parse(host + "/res/drawable/error_icon.xml"));
        assertNotNull(resource.getData());

        File downloads = Environment.getExternalStoragePublicDirectory("Download");
        downloads.mkdirs();
        Files.write(new File(downloads, "note.txt").toPath(), "hi".getBytes());
        // secret.txt sits one level above Download, beside it in external storage.
        Files.write(new File(downloads.getParentFile(), "secret.txt").toPath(), "no".getBytes());
        WebResourceResponse download = activity.urlInterceptor.shouldInterceptRequest(Uri.parse(host + "/downloads/note.txt"));
        // note.txt from the Download folder comes back as text/plain with its contents.
        assertEquals("text/plain", download.getMimeType());
        assertEquals("hi", new String(download.getData().readAllBytes()));
        // An encoded dot-dot segment that would reach that file is refused with null rather than
        // served.
        assertNull(activity.urlInterceptor.shouldInterceptRequest(Uri.parse(host + "/downloads/%2E%2E/secret.txt")));
    }

    @Test
    public void fileChooserResultReachesThePageOnce() {
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        // Minimal params, where createIntent gives the GET_CONTENT intent the activity is expected
        // to start.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        WebChromeClient client = shadowOf(activity.webView).getWebChromeClient();
        // Returning true means the activity keeps the callback and has started the chooser for a
        // result.
        assertTrue(client.onShowFileChooser(activity.webView, callback, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());

        Uri file = Uri.parse("content://files/1");
        // receiveResult delivers through onActivityResult, and the shadow parse turns the data
        // into one URI. The activity then drops its callback so that the callback is used only
        // once.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked.get());
        assertNull(activity.filePathCallback);

        assertTrue(client.onShowFileChooser(activity.webView, callback, params));
        // A cancelled chooser reports null to the page.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get());

        denyStorage(activity);
        // With storage denied, the chooser is refused.
        assertFalse(client.onShowFileChooser(activity.webView, callback, params));
    }

    @Test
    public void lifecycleReachesWebViewAndDestroyCancelsToast() {
        // Pause and resume of the activity reach the WebView.
        controller.pause();
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled());
        Toast toast = Toast.makeText(activity, "x", Toast.LENGTH_SHORT);
        // Assigning the activity's toast field is what lets destroy find and cancel the toast.
        activity.toast = toast;
        toast.show();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.webView).wasDestroyCalled());
        assertTrue(shadowOf(toast).isCancelled());
    }
}
