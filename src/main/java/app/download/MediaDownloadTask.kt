/*
 * Downloads web content on a background thread and saves it through MediaStore, or shows a
 * completion dialog, depending on the mode. The general download follows up to five redirects
 * manually, then streams the body into a pending Downloads entry and reports progress to the UI.
 * When that download finishes, the task posts a new instance of itself in mode 0 to show the
 * dialog. Image saving makes one request and writes a pending Pictures entry. Every UI update is
 * posted through the activity's runOnUiThread.
 */
package app.download

import ui.OpenUriAction
import ui.ProgressUpdate
import events.ResultEvent
import androidx.appcompat.app.AlertDialog
import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.URLUtil
import java.net.HttpURLConnection
import java.net.URL
import app.web.browser.BrowserActivity

/**
 * Mode 0 shows the completion dialog, mode 1 saves an image, and any other value runs the general
 * download. In mode 0, url carries a file name rather than an address.
 */
class MediaDownloadTask(
    private val url: String,
    private val activity: BrowserActivity,
    private val mode: Int
) : Runnable {
    /**
     * Builds a mode-0 instance, so the second argument is treated as the saved file's name.
     */
    constructor(activity: BrowserActivity, url: String) : this(url, activity, 0)

    override fun run() {
        when (mode) {
            0 -> {
                // 下载完成提示
                val filename = url // 这里url参数复用为文件名
                // Only the directory constant is shown, not a full path, so a file named a.pdf
                // appears as Download/a.pdf.
                val path = Environment.DIRECTORY_DOWNLOADS
                // The dialog needs the UI thread; in this file mode 0 is only started through
                // runOnUiThread after a general download completes.
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("下载完成")
                builder.setMessage("文件已保存到：\n$path/$filename")
                builder.setPositiveButton("确定", null)
                builder.create().show()
            }
            1 -> {
                // 图片下载
                try {
                    val end = URL(url)
                    val conn = end.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("User-Agent", activity.userAgent)
                    // Connect and read each time out after 15 seconds; a timeout throws and is
                    // reported by the catch block.
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000
                    conn.doInput = true
                    conn.connect()
                    // Redirect following is left at the connection's default here, unlike the
                    // general download, so any final status other than 200 ends the save.
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                        activity.runOnUiThread(HttpErrorToastRunnable(conn, activity, 1))
                        return
                    }
                    // 生成文件名
                    val filename = "IMG_${System.currentTimeMillis()}.jpg"
                    // 准备 MediaStore ContentValues
                    val values = ContentValues().apply {
                        // The name is IMG_ plus the current epoch milliseconds, and the type is
                        // always JPEG, whatever the server actually sent.
                        put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                        // The pending flag keeps the entry hidden from other apps while bytes are
                        // written; it is cleared only after the copy finishes.
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                    val resolver = activity.applicationContext.contentResolver
                    // When the row cannot be created, insert returns null and nothing is
                    // downloaded.
                    val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    if (imageUri == null) {
                        activity.runOnUiThread(ProgressBarUpdater(activity, 2))
                        return
                    }
                    // 写入文件
                    resolver.openOutputStream(imageUri)?.use { output ->
                        conn.inputStream.use { input ->
                            val buf = ByteArray(8 * 1024)
                            var len: Int
                            // The body is copied in 8 KiB chunks until read returns -1 at end of
                            // stream.
                            while (input.read(buf).also { len = it } >= 0) {
                                output.write(buf, 0, len)
                            }
                        }
                    }
                    // 标记写入完成
                    values.clear()
                    // Clearing first makes the update change only the pending flag instead of
                    // re-sending the name and path.
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(imageUri, values, null, null)
                    // 通知用户
                    activity.runOnUiThread(OpenUriAction(imageUri, 3, activity))
                } catch (e: Exception) {
                    Log.e("SaveImage", "Error downloading image", e)
                    // Any exception inside the try, including a malformed URL or an I/O failure
                    // mid-copy, ends up here.
                    activity.runOnUiThread(ErrorToastRunnable(activity, e, 0))
                }
            }
            else -> {
                // 通用下载
                var location = url
                // Counts every 301, 302 and 303 hop, including hops without a Location header.
                var redirectCount = 0
                try {
                    // Each pass makes one request; the loop ends after a 200, a non-redirect
                    // failure, or five counted hops.
                    while (redirectCount < 5) {
                        val end = URL(location)
                        val conn = end.openConnection() as HttpURLConnection
                        conn.requestMethod = "GET"
                        conn.setRequestProperty("User-Agent", activity.userAgent)
                        conn.connectTimeout = 15000
                        conn.readTimeout = 15000
                        conn.doInput = true
                        // Redirects are handled by hand so each hop is counted and cross-protocol
                        // hops such as http to https are followed, which HttpURLConnection does
                        // not do on its own.
                        conn.instanceFollowRedirects = false // 手动处理重定向
                        conn.connect()
                        val responseCode = conn.responseCode
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // 请求成功处理下载
                            // 获取文件名和 MIME 类型
                            var filename = URLUtil.guessFileName(location, null, null)
                            // The Content-Type header is stored as-is, so a value like text/plain;
                            // charset=utf-8 keeps its parameters.
                            val mimeType = conn.contentType ?: "application/octet-stream"
                            // contentLength is -1 when the length is unknown or exceeds the Int
                            // range, and then no progress updates are sent.
                            val fileSize = conn.contentLength // 获取文件总大小
                            // 准备 MediaStore ContentValues
                            val values = ContentValues().apply {
                                put(MediaStore.Downloads.DISPLAY_NAME, filename)
                                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                                put(MediaStore.Downloads.IS_PENDING, 1)
                            }
                            val resolver = activity.applicationContext.contentResolver
                            val downloadUri = resolver.insert(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                values
                            )
                            if (downloadUri == null) {
                                activity.runOnUiThread(ProgressBarUpdater(activity, 0))
                                return
                            }
                            // 写入文件
                            resolver.openOutputStream(downloadUri)?.use { output ->
                                conn.inputStream.use { input ->
                                    val buf = ByteArray(8 * 1024)
                                    var totalBytesRead = 0L
                                    var len: Int
                                    var lastProgressUpdateTime = System.currentTimeMillis()
                                    var lastProgress = -1
                                    while (input.read(buf).also { len = it } != -1) {
                                        output.write(buf, 0, len)
                                        // 更新下载进度
                                        totalBytesRead += len.toLong()
                                        if (fileSize > 0) {
                                            val currentTime = System.currentTimeMillis()
                                            // For example, 524288 bytes read of 1048576 gives
                                            // 524288 * 100 / 1048576 = 50; the Long arithmetic
                                            // avoids overflow before the division.
                                            val progress = (totalBytesRead * 100 / fileSize).toInt()
                                            // An update goes out only when the percentage changed
                                            // and at least one second has passed since the last
                                            // update.
                                            if (progress != lastProgress && (currentTime - lastProgressUpdateTime) >= 1000) {
                                                activity.runOnUiThread(ProgressUpdate(activity, progress, 2))
                                                lastProgress = progress
                                                lastProgressUpdateTime = currentTime
                                            }
                                        }
                                    }
                                }
                            }
                            // 标记写入完成
                            values.clear()
                            values.put(MediaStore.Downloads.IS_PENDING, 0)
                            resolver.update(downloadUri, values, null, null)
                            // 通知用户
                            activity.runOnUiThread(MediaDownloadTask(activity, filename))
                            activity.runOnUiThread(ResultEvent(10, downloadUri))
                            return
                        } else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                            // 重定向
                            val newLocation = conn.getHeaderField("Location")
                            if (newLocation != null) {
                                // A relative Location is resolved against the current URL, so
                                // /f.bin keeps the current scheme and host.
                                location = URL(URL(location), newLocation).toString()
                                redirectCount++
                                conn.disconnect()
                                continue
                            } else {
                                // 无 Location 时重新请求同一地址
                                redirectCount++
                                conn.disconnect()
                                // With no Location the same address is requested again; the hop
                                // still counts, so the loop stays bounded.
                                continue
                            }
                        } else {
                            // 其他失败响应
                            activity.runOnUiThread(HttpErrorToastRunnable(conn, activity, 0))
                            return
                        }
                    }
                    // 重定向次数过多
                    if (redirectCount >= 5) {
                        activity.runOnUiThread(ProgressBarUpdater(activity, 1))
                    }

                } catch (e: Exception) {
                    Log.e("DownloadFile", "Error downloading file", e)
                    activity.runOnUiThread(ErrorToastRunnable(activity, e, 1))
                }
            }
        }
    }
}
