package rmm.jebllzxg.hqjttlu;

import resources.DrawableResources;
import resources.ColorResources;

import views.LegacyBarController;
import views.InsetsBarController;

import insets.BarController;

import handlers.ResultHandler;

import storage.StorageUtil;

import support.BackCallback;
import support.ResultContract;

import registry.ResultRegistry;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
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

import androidx.lifecycle.l_2;
import androidx.lifecycle.s_2;

import result.ResultObserver;
import result.ErrorDialog;
import result.LifecycleContainer;

import text.ToastMessage;

import ui.AppBar;
import ui.ErrorReporter;

import holder.ObjectHolder;

import util.KeyValue;

import loader.AppResourceHandler;
import loader.PathRoute;
import loader.WebResourceLoaderHandler;

import app.download.DownloadWebResourceLoader;
import app.download.MediaDownloadTask;
import app.download.WebChromeClientImpl;
import app.download.WebLongClickListener;
import app.download.WebNavigationClickListener;
import app.download.WebViewClientImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class ExqxbxfActivity extends ErrorReporter {
    public WebView webView;
    public View errorView;
    public ProgressBar progressBar;
    public Toast toast;
    public long lastTime;
    public final long delayMillis;
    public String userAgent;
    public ValueCallback filePathCallback;
    public String lastUrl;
    public ObjectHolder urlInterceptor;

    public final ErrorDialog permissionLauncher;

    public static final int FLAG_NONE = 0;

    public ExqxbxfActivity() {
        delayMillis = 2000L;

        // 注册 Activity 结果回调
        ResultContract contract = new ResultContract(2);
        ResultHandler callback = new ResultHandler(this);
        ResultRegistry registry = this.resultRegistry;
        String key = "activity_rq#" + requestCounter.getAndIncrement();
        s_2 lifecycle = this.lifecycleRegistry;
        if (lifecycle.c.compareTo(l_2.STARTED) >= 0) {
            throw new IllegalStateException("LifecycleOwner " + this
                    + " is attempting to register while current state is " + lifecycle.c
                    + ". LifecycleOwners must call register before they are STARTED.");
        }
        registry.registerKey(key);
        HashMap containers = registry.containers;
        LifecycleContainer container = (LifecycleContainer) containers.get(key);
        if (container == null) {
            container = new LifecycleContainer(lifecycle);
        }
        ResultObserver observer = new ResultObserver(registry, key, callback, contract);
        container.lifecycle.a(observer);
        container.observers.add(observer);
        containers.put(key, container);
        permissionLauncher = new ErrorDialog(registry, key, contract);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427356);

        if (!getResources().getBoolean(R.bool.enable_action_bar)) {
            // 未启用 ActionBar 时将其隐藏
            AppBar actionBar = getAppBar();
            if (actionBar != null && !actionBar.hidden) {
                actionBar.hidden = true;
                actionBar.updateVisibility(false);
            }
        } else {
            // 设置 ActionBar 背景和状态栏颜色
            AppBar actionBar = getAppBar();
            if (actionBar != null) {
                Drawable drawable = DrawableResources.load(this, 2131034163);
                actionBar.container.setPrimaryBackground(drawable);
            }
            getWindow().setStatusBarColor(ColorResources.get(this, 2131034163));
        }

        // 设置状态栏图标颜色
        Window window = getWindow();
        ObjectHolder decorViewCompat = new ObjectHolder(window.getDecorView());

        BarController controller;
        if (Build.VERSION.SDK_INT >= 30) {
            InsetsBarController insetsController = new InsetsBarController(window.getInsetsController(), decorViewCompat);
            controller = insetsController;
            insetsController.window = window;
        } else {
            controller = new LegacyBarController(window, decorViewCompat);
        }

        // 根据当前主题模式设置状态栏图标颜色
        boolean isNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        // 夜间模式下使用浅色图标，日间模式使用深色图标
        controller.setLightStatusBars(!isNightMode); // 状态栏图标颜色
        controller.setLightNavigationBars(!isNightMode); // 导航栏图标颜色
        getBackDispatcher().addCallback(this, new BackCallback(this));

        // WebView 和 ProgressBar 初始化
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        // 设置进度条颜色
        progressBar.setProgressTintList(
                ColorStateList.valueOf(ColorResources.get(this, 2131034163))
        );

        // 初始化错误视图
        errorView = findViewById(R.id.error_view);
        if (errorView != null) {
            Button retryButton = errorView.findViewById(R.id.retry_button);
            if (retryButton != null) {
                retryButton.setOnClickListener(new WebNavigationClickListener(this, 0));
            }
        }

        // 配置 URL 拦截器
        ArrayList<KeyValue> interceptors = new ArrayList<>();

        // 添加 assets 拦截处理器
        WebResourceLoaderHandler assetsHandler = new AppResourceHandler(this, 0);
        interceptors.add(new KeyValue("/assets/", assetsHandler));

        // 拦截/res/路径到Android资源
        WebResourceLoaderHandler resHandler = new AppResourceHandler(this, 1);
        interceptors.add(new KeyValue("/res/", resHandler));

        // 拦截/downloads/路径到Android downloads目录
        WebResourceLoaderHandler downloadsHandler = new DownloadWebResourceLoader();
        interceptors.add(new KeyValue("/downloads/", downloadsHandler));

        // 创建URL拦截器
        ArrayList<PathRoute> urlInterceptors = new ArrayList<>();
        for (KeyValue interceptor : interceptors) {
            urlInterceptors.add(new PathRoute((String) interceptor.first, (WebResourceLoaderHandler) interceptor.second));
        }

        urlInterceptor = new ObjectHolder(29, urlInterceptors);

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 视图设置
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        settings.setDefaultFontSize(16);
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 12.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Mobile Safari/537.36");

        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(true);

        webView.setWebViewClient(new WebViewClientImpl(this));

        webView.setWebChromeClient(new WebChromeClientImpl(this));

        // 设置长按监听器
        webView.setOnLongClickListener(new WebLongClickListener(this));

        // 启用硬件加速层
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // 处理外部传入的URL
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null && isWebUri(data)) {
            String url = data.toString();
            webView.loadUrl(url);
        }

        // 如果没有URL加载，使用默认URL
        if (webView.getUrl() == null) {
            String defaultUrl = getString(R.string.app_url); // 从string.xml中获取
            webView.loadUrl(defaultUrl);
        }
    }

    // 下载文件
    public static final void startDownload(ExqxbxfActivity activity, String downloadUrl) {
        if (StorageUtil.hasStoragePermission(activity)) {
            try {
                // 下载文件
                Log.d("DownloadFile", "Starting to download file: ".concat(downloadUrl));
                new Thread(new MediaDownloadTask(downloadUrl, activity, 2)).start();
                Toast.makeText(activity, "开始下载文件", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e("DownloadFile", "Error initiating download", e);
                Toast.makeText(activity, "下载文件失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static final boolean isDownloadable(ExqxbxfActivity activity, String url) {
        Log.d("DownloadFile", "Checking if file is downloadable: ".concat(url));
        try {
            if (ToastMessage.contains(url, "download", true)) {
                Log.d("DownloadFile", "URL contains download parameters");
                return true;
            }

            if (ToastMessage.contains(url, "getDownloadLink", true)) {
                Log.d("DownloadFile", "URL contains download parameters");
                return true;
            }

            if (ToastMessage.contains(url, "downloadLink", true)) {
                Log.d("DownloadFile", "URL contains download parameters");
                return true;
            }

            if (ToastMessage.contains(url, "type=apk", true)) {
                Log.d("DownloadFile", "URL contains download parameters");
                return true;
            }

            if (ToastMessage.contains(url, "type=download", true)) {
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
                if (url.toLowerCase(Locale.ROOT).contains(ext) ||
                        url.toLowerCase(Locale.ROOT).contains("filename=" + ext) ||
                        url.toLowerCase(Locale.ROOT).contains("name=" + ext)) {
                    isDownloadable = true;
                    break;
                }
            }

            // 检查type参数
            Uri uri = Uri.parse(url);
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
        if (toast != null) {
            toast.cancel();
        }
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // 处理外部传入的URL
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null && isWebUri(data)) {
            String url = data.toString();
            webView.loadUrl(url);
        }
    }

    private static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public final void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
    }

    public final void showWebView() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        webView.setVisibility(View.VISIBLE);
    }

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
