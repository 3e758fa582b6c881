/*
 * Runs the file and image download paths end to end under Robolectric against a local HTTP server,
 * and checks the dialogs, toasts, logs and media-store inserts they produce. Each test gets a
 * fresh server on an ephemeral port, a request counter and a set-up BrowserActivity. Downloads run
 * on the task's worker thread, so await keeps idling the main looper until the posted outcome
 * appears.
 */
package app.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.web.browser.BrowserActivity;
import app.web.browser.BrowserActivityTest;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /** Stands in for a media store that cannot create an entry. */
    public static class NoEntryMediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private HttpServer server;
    private String base;
    private final AtomicInteger requests = new AtomicInteger();
    private BrowserActivity activity;

    @Before
    public void start() throws Exception {
        // Port 0 binds a free loopback port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // /go redirects with a relative Location to /files/report.pdf, /loop redirects to
            // itself with an absolute URL, and /nowhere answers 302 with no Location at all; any
            // other path not served below gets 404.
            if (path.startsWith("/go") || path.equals("/loop")) {
                exchange.getResponseHeaders().add("Location", path.equals("/go") ? "/files/report.pdf" : base + "/loop");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/nowhere")) {
                exchange.sendResponseHeaders(302, -1);
            } else if (path.startsWith("/files/") || path.startsWith("/img")) {
                // Half now, half after a second, so the download reports its progress once.
                exchange.sendResponseHeaders(200, 100);
                OutputStream body = exchange.getResponseBody();
                body.write(new byte[50]);
                body.flush();
                // Only /files/ waits, so image downloads finish without the delay.
                if (path.startsWith("/files/")) {
                    try { Thread.sleep(1100); } catch (InterruptedException e) { throw new RuntimeException(e); }
                }
                body.write(new byte[50]);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Gives the shadow environment an external directory before the activity is built.
        ShadowEnvironment.addExternalDir("sdcard");
        activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs the main looper until the worker's outcome has been posted to it. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // A ten-second deadline, polled every 20 ms; the failure message carries the latest toast
        // to show where the download stopped.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling the main looper runs whatever the worker has posted since the last pass, such
            // as progress toasts and the final dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Dialog awaitDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String awaitToast(String prefix) throws InterruptedException {
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void downloadFollowsRedirectAndSavesUnderFinalName() throws Exception {
        // The test relies on the first Downloads insert getting id 1, so registering this output
        // stream captures the bytes the download writes.
        Uri entry = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(entry, saved);

        BrowserActivity.startDownload(activity, base + "/go");
        Dialog dialog = awaitDialog();
        assertEquals("下载完成", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The saved name comes from the final redirected path, report.pdf, not from /go.
        assertEquals("文件已保存到：\nDownload/report.pdf", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(100, saved.size());
        ContentValues values = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("report.pdf", values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // The one-second pause after the first half lets a progress toast appear, and the last one
        // reads 100%.
        assertTrue(ShadowToast.showedToast("下载进度: 100%"));
        // ResultEvent logs the saved Uri under the DownloadFile tag.
        assertTrue(ShadowLog.getLogsForTag("DownloadFile").stream().anyMatch(log -> log.msg.contains(entry.toString())));
    }

    @Test
    public void downloadFailuresEachEndInTheirToast() throws Exception {
        BrowserActivity.startDownload(activity, base + "/missing.pdf");
        assertEquals("下载文件失败: HTTP 404", awaitToast("下载文件失败"));

        ShadowToast.reset();
        BrowserActivity.startDownload(activity, base + "/loop");
        assertEquals("下载文件失败: 重定向次数过多", awaitToast("下载文件失败"));
        // The request counter runs across the whole test: 1 for the 404, then 5 for /loop before
        // the redirect limit is hit, giving 6.
        assertEquals(1 + 5, requests.get());

        ShadowToast.reset();
        BrowserActivity.startDownload(activity, base + "/nowhere");
        assertEquals("下载文件失败: 重定向次数过多", awaitToast("下载文件失败"));
        // /nowhere also ends in the redirect-limit message after 5 more requests, bringing the
        // total to 11.
        assertEquals(1 + 5 + 5, requests.get());

        ShadowToast.reset();
        int closedPort;
        // Binding and then closing a server socket leaves a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        BrowserActivity.startDownload(activity, "http://127.0.0.1:" + closedPort + "/a.pdf");
        assertTrue(awaitToast("下载文件失败").contains("Connection refused"));

        ShadowToast.reset();
        // Replaces the media store provider so that creating the download entry yields null.
        Robolectric.setupContentProvider(NoEntryMediaStore.class, MediaStore.AUTHORITY);
        BrowserActivity.startDownload(activity, base + "/files/a.pdf");
        assertEquals("下载文件失败: 无法创建文件", awaitToast("下载文件失败"));
    }

    @Test
    public void isDownloadableKnowsDownloadWordsExtensionsAndTypes() {
        // "getDownloadLink" already matches the case-insensitive "download" keyword, and
        // "report.PDF" is lowercased before the extension check.
        assertTrue(BrowserActivity.isDownloadable(activity, "https://example.org/getDownloadLink?id=1"));
        assertTrue(BrowserActivity.isDownloadable(activity, "https://example.org/docs/report.PDF"));
        assertTrue(BrowserActivity.isDownloadable(activity, "https://example.org/get?type=apk"));
        assertFalse(BrowserActivity.isDownloadable(activity, "https://example.org/news/today"));
        // Neither ".doc" in "docs" nor ".mov" in "movies" is followed by a word boundary, so this
        // host and path do not count.
        assertFalse(BrowserActivity.isDownloadable(activity, "https://www.docs.example.org/today.movies"));
    }

    @Test
    public void longPressOnImageSavesItAndOffersToView() throws Exception {
        ShadowWebView web = shadowOf(activity.webView);
        // A faked image hit-test result makes the long-press listener take the image save path.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/img.png"));
        assertTrue(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));
        awaitDialog();
        ContentValues values = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getContentValues();
        // Images are inserted under the Pictures relative path, while the first test reads a file
        // back by display name.
        assertEquals("Pictures", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));

        BrowserActivityTest.clickPositive();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());

        // With checkActivities on, starting an intent that nothing resolves throws, and the view
        // button turns that into a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowDialog.reset();
        activity.saveImage(base + "/img.png");
        awaitDialog();
        BrowserActivityTest.clickPositive();
        assertEquals("无法打开应用", ShadowToast.getTextOfLatestToast());

        // A missing image ends in the image-specific failure toast carrying the HTTP status.
        activity.saveImage(base + "/missing.png");
        assertEquals("下载图片失败: HTTP 404", awaitToast("下载图片失败"));
    }

    @Test
    public void nothingIsFetchedWithoutStorageAccess() {
        // BrowserActivityTest.denyStorage removes access, so each call stops at the permission
        // dialog.
        BrowserActivityTest.denyStorage(activity);
        BrowserActivity.startDownload(activity, base + "/files/a.pdf");
        activity.saveImage(base + "/img.png");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Zero requests show that no worker reached the network.
        assertEquals(0, requests.get());
    }
}
