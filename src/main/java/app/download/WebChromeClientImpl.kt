/*
 * Connects a WebView's browser-side events to the hosting BrowserActivity: load progress drives
 * the activity's progress bar, page titles go to the action bar, and file-chooser requests are
 * handed to the activity's launcher. Fullscreen web content is shown by adding the supplied view
 * over the whole decor view, forcing landscape and hiding the system bars and action bar. The
 * fields below carry state from onShowCustomView to onHideCustomView, which uses them to undo
 * those changes.
 */
package app.download

import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import app.web.browser.BrowserActivity
import util.StorageUtil

class WebChromeClientImpl(val activity: BrowserActivity) : WebChromeClient() {
    var customView: View? = null
    var customViewCallback: CustomViewCallback? = null
    /**
     * Holds the orientation captured when fullscreen starts; it stays 0 until the first
     * onShowCustomView call.
     */
    var originalOrientation = 0
    /**
     * Holds the status bar appearance captured when fullscreen starts; it stays true until the
     * first capture.
     */
    var appearanceLight = true
    
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        
        activity.progressBar.setProgress(newProgress)
        
        // The bar is hidden 500 ms after progress reaches 100, so a full bar stays on screen for
        // that time.
        if (newProgress >= 100) {
            activity.progressBar.postDelayed({
                activity.progressBar.visibility = View.GONE
            }, 500)
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A second fullscreen request while one is showing is turned down by telling its callback
        // the view is hidden, so the saved state from the first request is kept.
        if (customView != null) {
            callback?.onCustomViewHidden()
            return
        }
        customView = view
        originalOrientation = activity.requestedOrientation // 保存原始方向
        val window = activity.window
        val decorView = window.decorView
        val controller = WindowInsetsControllerCompat(window, decorView) // 创建WindowInsetsController
        appearanceLight = controller.isAppearanceLightStatusBars // 保存原始外观
        customViewCallback = callback
        (activity.window.decorView as FrameLayout).addView(customView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE // 设置横屏

        activity.supportActionBar?.hide() // 隐藏Support ActionBar

        controller.hide(WindowInsetsCompat.Type.systemBars()) // 隐藏状态栏和导航栏
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE // 滑动时临时显示系统栏
    }

    override fun onHideCustomView() {
        val window = activity.window
        val decorView = window.decorView
        (decorView as android.widget.FrameLayout).removeView(customView)
        // Clearing the view lets a later onShowCustomView be accepted again.
        customView = null

        val controller = WindowInsetsControllerCompat(window, decorView) // 恢复WindowInsetsController
        controller.show(WindowInsetsCompat.Type.systemBars()) // 显示状态栏和导航栏

        activity.requestedOrientation = originalOrientation // 恢复原始方向

        // The WebView is told the view is hidden only after it has been removed and the
        // orientation restored.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null

        // 恢复系统窗口适配
        WindowCompat.setDecorFitsSystemWindows(activity.window, true)

        // 恢复外观
        decorView.post {
            // Runs after the system bars are shown and the decor fits system windows again, then
            // restores the action bar and the saved status bar appearance.
            activity.supportActionBar?.show()
            controller.isAppearanceLightStatusBars = appearanceLight
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // A null title is shown as "Dialog".
        activity.supportActionBar?.title = title ?: "Dialog"
    }
    
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                               fileChooserParams: FileChooserParams?): Boolean {
        // Returning false tells the WebView the chooser was not opened, and no callback is stored.
        if(!StorageUtil.hasStoragePermission(activity)) {
            return false
        }
        if (filePathCallback == null) return false
        val intent = fileChooserParams?.createIntent()
        return try {
            // The callback is stored on the activity before launching. If createIntent gives null,
            // nothing is launched, but true is still returned.
            activity.filePathCallback = filePathCallback
            if (intent != null) {
                activity.permissionLauncher.launch(intent)
            }
            true
        } catch (e: Exception) {
            // If the launch throws, a toast is shown and false is returned.
            Toast.makeText(activity, "无法打开文件选择器", Toast.LENGTH_SHORT).show()
            false
        }
    }
}
