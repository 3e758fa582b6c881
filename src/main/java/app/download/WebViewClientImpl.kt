/*
 * Decides how the WebView handles each navigation, request and page event for BrowserActivity.
 * Downloadable URLs are sent to the activity's download routine, and URLs with image suffixes go
 * to saveImage. http and https URLs load in the WebView, and other schemes are offered to an
 * external app after a confirmation dialog. Page start and finish switch the progress bar and the
 * WebView's visibility. Main-frame load errors replace the WebView with the activity's errorView,
 * and its text is chosen from the URL scheme, the current connectivity and the error code. Every
 * request passes through activity.urlInterceptor.
 */
package app.download

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import app.web.browser.BrowserActivity
import app.web.browser.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class WebViewClientImpl(val activity: BrowserActivity) : android.webkit.WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView?, request: WebResourceRequest?): Boolean {
        // A null request returns false, so the WebView loads the URL itself.
        val uri = request?.url ?: return false
        return try {
            val urlString = uri.toString()
            Log.d("WebView", "Handling URL: $urlString")
            
            // The download check runs first, so a URL that isDownloadable accepts never reaches
            // the image check, even if it ends in ".png".
            if (BrowserActivity.isDownloadable(activity, urlString)) {
                Log.d("WebView", "Detected downloadable file: $urlString")
                BrowserActivity.startDownload(activity, urlString)
                true
            } else if (listOf(".jpg", ".jpeg", ".png", ".gif", ".webp").any { urlString.lowercase().endsWith(it) }) {
                Log.d("WebView", "Detected image file: $urlString")
                activity.saveImage(urlString)
                true
            } else if (uri.scheme == "http" || uri.scheme == "https") {
                false
            } else {
                // NEW_TASK lets the external app start in its own task.
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                val pm = activity.packageManager
                val infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                // Returning true when no app can handle the scheme stops the WebView from trying
                // to load it.
                if (infos.isEmpty()) {
                    Toast.makeText(activity, "未安装可以处理 ${uri.scheme}:// 的应用", Toast.LENGTH_SHORT).show()
                    true
                } else {
                    // The dialog names the first matching activity. The intent is started only if
                    // the user presses the positive button.
                    val appName = infos[0].loadLabel(pm).toString()
                    MaterialAlertDialogBuilder(activity)
                        .setTitle("打开外部应用")
                        .setMessage("是否打开\"$appName\"应用？")
                        .setPositiveButton("打开") { _, _ -> activity.startActivity(intent) }
                        .setNegativeButton("取消", null)
                        .show()
                    true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity, "处理链接时出现错误", Toast.LENGTH_SHORT).show()
            // On any exception, the user sees a toast and the URL goes back to the WebView.
            false
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The bar is reset to determinate mode at 0 because shouldInterceptRequest may have made
        // it indeterminate.
        activity.progressBar.apply {
            isIndeterminate = false
            visibility = View.VISIBLE
            progress = 0
        }
        activity.showWebView()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.progressBar.visibility = View.GONE
        activity.webView.visibility = View.VISIBLE
    }
    override fun onReceivedError(view: WebView?, request: android.webkit.WebResourceRequest?, error: android.webkit.WebResourceError?) {
        // 仅处理主框架的错误
        if (request?.isForMainFrame != true) {
            return
        }
        
        // 停止当前加载
        view?.stopLoading()
        activity.webView.visibility = View.GONE
        activity.progressBar.visibility = View.GONE
        
        // A null error gives 0, which matches none of the listed error constants, so it falls to
        // the else branch.
        val errorCode = error?.errorCode ?: 0
        val failingUrl = request.url.toString()
        
        activity.lastUrl = failingUrl
        activity.webView.visibility = View.GONE
        // If the activity has no errorView, the WebView and the bar stay hidden and nothing else
        // is shown.
        activity.errorView?.let { errorView ->
            errorView.visibility = View.VISIBLE
            
            val titleText = errorView.findViewById<android.widget.TextView>(R.id.error_title)
            val messageText = errorView.findViewById<android.widget.TextView>(R.id.error_message)
            val errorIcon = errorView.findViewById<android.widget.ImageView>(R.id.error_icon)
            val actionButton = errorView.findViewById<android.widget.Button>(R.id.action_button)

            val uri = Uri.parse(failingUrl)
            // For a non-web scheme such as "mailto", an app-missing message is shown. return@let
            // skips the network check and the retry button.
            if (uri.scheme != null && uri.scheme != "http" && uri.scheme != "https") {
                titleText.text = "无法打开应用"
                messageText.text = "未安装可以处理 ${uri.scheme}:// 的应用"
                actionButton.text = "取消"
                actionButton.setOnClickListener(WebNavigationClickListener(activity, 1))
                return@let
            }
            
            // 检查网络状态
            val connMgr = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connMgr.activeNetwork
            val capabilities = network?.let { connMgr.getNetworkCapabilities(it) }
            // hasNetwork is false when there is no active network, or when the active network
            // lacks the INTERNET capability.
            val hasNetwork = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

            // The branches are checked in order, so being offline takes priority. For example, a
            // host-lookup failure while offline shows the no-network text.
            when {
                !hasNetwork -> {
                    titleText.text = "无网络连接"
                    messageText.text = "请检查您的网络设置并重试"
                }
                errorCode == ERROR_HOST_LOOKUP -> {
                    titleText.text = "找不到服务器"
                    messageText.text = "请检查网址是否正确，或稍后再试"
                }
                errorCode == ERROR_CONNECT -> {
                    titleText.text = "连接失败"
                    messageText.text = "无法连接到服务器，请检查网络后重试"
                }
                errorCode == ERROR_TIMEOUT -> {
                    titleText.text = "网络连接超时"
                    messageText.text = "服务器响应时间过长，请稍后重试"
                }
                errorCode == ERROR_PROXY_AUTHENTICATION -> {
                    titleText.text = "代理服务器认证失败"
                    messageText.text = "请检查网络设置后重试"
                }
                errorCode == ERROR_FAILED_SSL_HANDSHAKE -> {
                    titleText.text = "安全连接失败"
                    messageText.text = "无法建立安全连接，请稍后重试"
                }
                errorCode == ERROR_UNKNOWN -> {
                    titleText.text = "未知错误"
                    messageText.text = "请稍后再试或检查网络连接"
                }
                else -> {
                    titleText.text = "无法访问此网站"
                    messageText.text = "请稍后再试或检查网络连接"
                }
            }
            
            // 设置刷新按钮
            actionButton.text = "重试"
            // Retry hides the error view and reloads the page. The reload fires onPageStarted
            // again, which calls showWebView.
            actionButton.setOnClickListener {
                errorView.visibility = View.GONE
                view?.reload()
            }
        }
    }
    
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // The WebView calls this method off the UI thread, so the bar change is posted to the UI
        // thread.
        if (request?.isForMainFrame == true) {
            activity.runOnUiThread {
                activity.progressBar.isIndeterminate = true
            }
        }

        // With no URL, the default handling is used.
        val url = request?.url ?: return super.shouldInterceptRequest(view, request)

        // The interceptor's response is returned unchanged; a null response lets the WebView load
        // the resource normally.
        return activity.urlInterceptor.shouldInterceptRequest(url)
    }
}
