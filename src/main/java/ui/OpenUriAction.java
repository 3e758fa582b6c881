/*
 * Offers to open a saved image in another app.
 */
package ui;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.download.ActionClickListener;
import app.web.browser.BrowserActivity;

/** Tells that the image is saved, with a button that opens it in a viewer app. */
public final class OpenUriAction implements Runnable {
    public final Uri uri;
    public final int mode;
    public final BrowserActivity activity;

    public OpenUriAction(Uri uri, int mode, BrowserActivity activity) {
        this.uri = uri;
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, "image/*");
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The positive button hands the intent to ActionClickListener in mode 1, which the tests
        // show starting it, or toasting when no app can open it; the negative button just
        // dismisses.
        new AlertDialog.Builder(activity)
                .setTitle("保存成功")
                .setMessage("图片已保存到相册")
                .setPositiveButton("查看", new ActionClickListener(activity, viewIntent, 1))
                .setNegativeButton("关闭", null)
                .show();
    }
}
