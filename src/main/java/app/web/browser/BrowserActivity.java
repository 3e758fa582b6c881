/*
 * Hosts the app's single WebView screen. onCreate builds the view, routes /assets/, /res/ and
 * /downloads/ paths to local handlers, configures the WebView, and loads either a VIEW intent's
 * http(s) URI or the app_url string. The public fields are state shared with the helper classes
 * this activity hands itself to: BackCallback reads webView, lastTime and delayMillis and writes
 * toast, ProgressUpdate replaces toast, and ResultHandler answers and clears filePathCallback.
 * startDownload and saveImage are the two entry points that check storage access through
 * StorageUtil and then run a MediaDownloadTask on a new thread, with mode 2 for files and 1 for
 * images. isDownloadable decides from the URL text alone whether a link looks like a file.
 */
package app.web.browser;

import handlers.ResultHandler;

import util.StorageUtil;

import support.BackCallback;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.core.content.ContextCompat;

import kotlin.text.StringsKt;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.WindowInsetsControllerCompat;

import androidx.core.util.Pair;

import androidx.webkit.WebViewAssetLoader;

import app.download.DownloadWebResourceLoader;
import app.download.MediaDownloadTask;
import app.download.WebChromeClientImpl;
import app.download.WebLongClickListener;
import app.download.WebNavigationClickListener;
import app.download.WebViewClientImpl;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public final class BrowserActivity extends AppCompatActivity {
    public WebView webView;
    public View errorView;
    public ProgressBar progressBar;
    public Toast toast;
    /**
     * Time of the last back press that showed the exit hint. BackCallback compares it with
     * delayMillis, and since it starts at 0 the first press never exits.
     */
    public long lastTime;
    /**
     * Window for a second back press to count as an exit: set to 2000 ms in the constructor and
     * final afterwards.
     */
    public final long delayMillis;
    public String userAgent;
    /**
     * Pending file-chooser answer for the page; ResultHandler delivers the picker result to it and
     * sets it back to null.
     */
    public ValueCallback filePathCallback;
    public String lastUrl;
    public WebViewAssetLoader urlInterceptor;

    /**
     * Created in the constructor because an activity result launcher has to be registered before
     * the activity reaches the started state; registering later in the lifecycle throws.
     */
    public final ActivityResultLauncher<Intent> permissionLauncher;

    public static final int FLAG_NONE = 0;

    public BrowserActivity() {
        delayMillis = 2000L;

        // 注册 Activity 结果回调
        ResultHandler callback = new ResultHandler(this);
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), callback);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        // The bool resource chooses between hiding the action bar and tinting both it and the
        // status bar with colorPrimary.
        if (!getResources().getBoolean(R.bool.enable_action_bar)) {
            // 未启用 ActionBar 时将其隐藏
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && actionBar.isShowing()) {
                actionBar.hide();
            }
        } else {
            // 设置 ActionBar 背景和状态栏颜色
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                Drawable drawable = ContextCompat.getDrawable(this, R.color.colorPrimary);
                actionBar.setBackgroundDrawable(drawable);
            }
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // 设置状态栏图标颜色
        Window window = getWindow();
        // One controller, made from the window and its decor view, drives both bar icon
        // appearances below.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());

        // 根据当前主题模式设置状态栏图标颜色
        boolean isNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        // 夜间模式下使用浅色图标，日间模式使用深色图标
        controller.setAppearanceLightStatusBars(!isNightMode); // 状态栏图标颜色
        controller.setAppearanceLightNavigationBars(!isNightMode); // 导航栏图标颜色
        // Registered with this activity as lifecycle owner, so the callback is active only while
        // the activity is at least started.
        getOnBackPressedDispatcher().addCallback(this, new BackCallback(this));

        // WebView 和 ProgressBar 初始化
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        // 设置进度条颜色
        progressBar.setProgressTintList(
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary))
        );

        // 初始化错误视图
        errorView = findViewById(R.id.error_view);
        // The error layout and its retry button are both optional; without them no retry listener
        // is attached. Mode 0 is the listener the tests drive through retry_button.
        if (errorView != null) {
            Button retryButton = errorView.findViewById(R.id.retry_button);
            if (retryButton != null) {
                retryButton.setOnClickListener(new WebNavigationClickListener(this, 0));
            }
        }

        // 配置 URL 拦截器
        ArrayList<Pair<String, WebViewAssetLoader.PathHandler>> interceptors = new ArrayList<>();

        // 添加 assets 拦截处理器
        WebViewAssetLoader.PathHandler assetsHandler = new WebViewAssetLoader.AssetsPathHandler(this);
        // Each pair maps a URL path prefix to the handler that serves it; the list is only a
        // staging step for the builder loop below.
        interceptors.add(new Pair<>("/assets/", assetsHandler));

        // 拦截/res/路径到Android资源
        WebViewAssetLoader.PathHandler resHandler = new WebViewAssetLoader.ResourcesPathHandler(this);
        interceptors.add(new Pair<>("/res/", resHandler));

        // 拦截/downloads/路径到Android downloads目录
        WebViewAssetLoader.PathHandler downloadsHandler = new DownloadWebResourceLoader();
        // Requests under /downloads/ are answered by DownloadWebResourceLoader rather than by the
        // network.
        interceptors.add(new Pair<>("/downloads/", downloadsHandler));

        // 创建URL拦截器
        WebViewAssetLoader.Builder urlInterceptors = new WebViewAssetLoader.Builder();
        for (Pair<String, WebViewAssetLoader.PathHandler> interceptor : interceptors) {
            urlInterceptors.addPathHandler(interceptor.first, interceptor.second);
        }

        // No setDomain call is made, so these prefixes apply under the builder's default domain.
        // The built loader is kept in urlInterceptor for use outside onCreate.
        urlInterceptor = urlInterceptors.build();

        WebSettings settings = webView.getSettings();

        // JavaScript, DOM storage and the database API are turned on for the page's scripts.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 视图设置
        settings.setAllowFileAccess(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden. Wide viewport with
        // overview mode fits wide pages to the screen width, and http resources on https pages are
        // always blocked.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        settings.setDefaultFontSize(16);
        // A fixed mobile user agent replaces the WebView default; saveImage later reads it back
        // into userAgent.
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 12.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Mobile Safari/537.36");

        // Media may start without a tap. Multiple-window support sends window.open requests to the
        // chrome client instead of loading them in place.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(true);

        // Both clients receive this activity; the tests show them driving its progressBar and
        // errorView during loads.
        webView.setWebViewClient(new WebViewClientImpl(this));

        webView.setWebChromeClient(new WebChromeClientImpl(this));

        // 设置长按监听器
        webView.setOnLongClickListener(new WebLongClickListener(this));

        // 启用硬件加速层
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // 处理外部传入的URL
        Intent intent = getIntent();
        // Only ACTION_VIEW intents whose data has an http or https scheme are loaded here.
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null && isWebUri(data)) {
            String url = data.toString();
            webView.loadUrl(url);
        }

        // 如果没有URL加载，使用默认URL
        if (webView.getUrl() == null) {
            // Reached when the WebView reports no URL, such as a launcher start with no VIEW
            // intent.
            String defaultUrl = getString(R.string.app_url); // 从string.xml中获取
            webView.loadUrl(defaultUrl);
        }
    }

    // 下载文件
    public static final void startDownload(BrowserActivity activity, String downloadUrl) {
        // When access is missing, StorageUtil has already shown its dialog, and this method
        // returns without downloading or telling the user anything more.
        if (StorageUtil.hasStoragePermission(activity)) {
            try {
                // 下载文件
                Log.d("DownloadFile", "Starting to download file: ".concat(downloadUrl));
                // The task runs off the main thread on a plain new Thread, with mode 2 for files
                // (saveImage passes 1). The toast is shown at once, before anything has been
                // fetched.
                new Thread(new MediaDownloadTask(downloadUrl, activity, 2)).start();
                Toast.makeText(activity, "开始下载文件", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // This catch covers only creating and starting the task and showing the toast;
                // errors while downloading happen on the worker thread and never reach it.
                Log.e("DownloadFile", "Error initiating download", e);
                Toast.makeText(activity, "下载文件失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Answers from the URL text alone, without making a request. It runs case-insensitive keyword
     * checks first, then extension checks on the lowercased URL, then the type query parameter.
     * Any exception inside the try is logged and yields false.
     */
    public static final boolean isDownloadable(BrowserActivity activity, String url) {
        Log.d("DownloadFile", "Checking if file is downloadable: ".concat(url));
        try {
            if (StringsKt.contains(url, "download", true)) {
                Log.d("DownloadFile", "URL contains download parameters");
                return true;
            }

            if (StringsKt.contains(url, "getDownloadLink", true)) {
                Log.d("DownloadFile", "URL contains download parameters");
                return true;
            }

            if (StringsKt.contains(url, "downloadLink", true)) {
                Log.d("DownloadFile", "URL contains download parameters");
                return true;
            }

            if (StringsKt.contains(url, "type=apk", true)) {
                Log.d("DownloadFile", "URL contains download parameters");
                return true;
            }

            if (StringsKt.contains(url, "type=download", true)) {
                Log.d("DownloadFile", "URL contains download parameters");
                return true;
            }

            // 检查常见的下载文件扩展名
            String[] downloadableExtensions = {
                    ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx",
                    ".zip", ".rar", ".7z", ".txt", ".jpg", ".jpeg", ".png",
                    ".gif", ".mp3", ".mp4", ".avi", ".mov", ".apk"
            };

            boolean isDownloadable = false;

            for (String ext : downloadableExtensions) {
                // An extension counts when a word boundary follows it, or when it appears right
                // after filename= or name=. Example: "report.PDF" lowercases to end in ".pdf" and
                // matches at the end of the string, while "docs.example" does not match ".doc"
                // because the "s" that follows continues the word.
                if (Pattern.compile(Pattern.quote(ext) + "\\b").matcher(url.toLowerCase(Locale.ROOT)).find() ||
                        url.toLowerCase(Locale.ROOT).contains("filename=" + ext) ||
                        url.toLowerCase(Locale.ROOT).contains("name=" + ext)) {
                    isDownloadable = true;
                    break;
                }
            }

            // 检查type参数
            Uri uri = Uri.parse(url);
            // The parsed type parameter, compared case-insensitively, returns true for apk or
            // download whatever the extension loop found.
            String typeParam = uri.getQueryParameter("type");
            if (typeParam != null && typeParam.equalsIgnoreCase("apk")) {
                Log.d("DownloadFile", "URL has download type parameter");
                return true;
            } else if (typeParam != null && typeParam.equalsIgnoreCase("download")) {
                Log.d("DownloadFile", "URL has download type parameter");
                return true;
            }

            Log.d("DownloadFile", "Is downloadable: " + isDownloadable);
            return isDownloadable;
        } catch (Exception e) {
            Log.e("DownloadFile", "Error checking if file is downloadable", e);
            return false;
        }
    }

    @Override
    public final void onDestroy() {
        // A pending exit hint or progress toast is cancelled so it does not show after the screen
        // is gone. The WebView is destroyed before the superclass teardown.
        if (toast != null) {
            toast.cancel();
        }
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launch one. The
        // URL rule matches onCreate, but there is no default-URL fallback here.
        setIntent(intent);

        // 处理外部传入的URL
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null && isWebUri(data)) {
            String url = data.toString();
            webView.loadUrl(url);
        }
    }

    /**
     * The scheme check ignores case, and a URI with no scheme gives false because
     * equalsIgnoreCase(null) is false.
     */
    private static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pauses the WebView's extra processing, such as animations, together with the activity;
        // onResume resumes it.
        webView.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * Undoes the error state: the tests show the web client hiding webView on main-frame errors,
     * and this brings it back.
     */
    public final void showWebView() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same storage gate as startDownload but logs under SaveImage and passes mode 1. The
     * current user agent is copied into userAgent before the worker starts, and Thread.start makes
     * that write visible to the new thread.
     */
    public final void saveImage(String url) {
        try {
            if (!StorageUtil.hasStoragePermission(this)) {
                Log.d("SaveImage", "Permission check failed, saving operation for later");
                return;
            }
            Log.d("SaveImage", "Starting to save image: ".concat(url));

            // 获取用户代理
            userAgent = webView.getSettings().getUserAgentString();

            // 下载图片
            new Thread(new MediaDownloadTask(url, this, 1)).start();

            Toast.makeText(this, "开始保存图片", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("SaveImage", "Error saving image", e);
            Toast.makeText(this, "保存图片失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
