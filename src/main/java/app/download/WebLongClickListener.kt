/*
 * Handles long presses on a WebView: image hits that carry a URL are passed to the activity's
 * saveImage after a storage-permission check, and every other hit is left unconsumed for default
 * handling.
 */
package app.download

import android.view.View
import android.webkit.WebView
import util.StorageUtil
import app.web.browser.BrowserActivity

class WebLongClickListener(
    private val activity: BrowserActivity
) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        // The listener must be attached to a WebView; any other view makes this cast throw.
        val webView = v as WebView
        val result = webView.hitTestResult
        when (result.type) {
            WebView.HitTestResult.IMAGE_TYPE,
            WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                val imageUrl = result.extra
                if (imageUrl == null) return false // 无 URL 不处理

                // 权限检查，如果没有权限则中断并直接返回 true 表示消费事件
                if (!StorageUtil.hasStoragePermission(activity)) return true

                activity.saveImage(imageUrl)
                return true // 事件已消费
            }
        }
        // 其他类型：继续向上冒泡，不拦截
        return false
    }
}
