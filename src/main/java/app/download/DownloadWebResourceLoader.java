/*
 * Serves WebView asset-loader requests from the device's public Download directory. It returns the
 * file as a stream, with a MIME type guessed from the file name. It returns null when the file is
 * missing, lies outside that directory, or cannot be opened.
 */
package app.download;

import android.os.Environment;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;

public final class DownloadWebResourceLoader implements WebViewAssetLoader.PathHandler {
    @Override
    public final WebResourceResponse handle(String s) {
        X0.d.e(s, "path");
        try {
            File downloads = Environment.getExternalStoragePublicDirectory("Download");
            File file = new File(downloads, s);
            // Only serve files that lie inside the downloads directory.
            if(!file.getCanonicalPath().startsWith(downloads.getCanonicalPath() + File.separator)) {
                return null;
            }

            if(file.exists()) {
                String mimeType = URLConnection.guessContentTypeFromName(file.getName());
                if(mimeType == null) {
                    mimeType = "application/octet-stream";
                }

                return new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(file));
            }
        }
        catch(Exception e) {
            // Any failure, including one from getCanonicalPath, falls through to the final return
            // null.
            e.printStackTrace();
        }

        return null;
    }
}
