/*
 * Checks storage access before any save and prompts for it when it is missing.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.download.ActionClickListener;
import app.download.ManageStorageClickListener;

/**
 * Storage access for saving and serving files: all-files access from API 30, the write permission
 * below it. While it is missing, a dialog offers to ask for it and the caller is told false.
 */
public final class StorageUtil {
    public static boolean hasStoragePermission(Activity activity) {
        String message;
        DialogInterface.OnClickListener grant;
        // From API 30 only all-files access counts, and its grant button goes to
        // ManageStorageClickListener. Below that, the runtime WRITE_EXTERNAL_STORAGE permission is
        // checked and requested through ActionClickListener mode 0.
        if (Build.VERSION.SDK_INT >= 30) {
            if (Environment.isExternalStorageManager()) {
                return true;
            }
            message = "请允许访问所有文件，以便保存和读取下载的文件";
            grant = new ManageStorageClickListener(activity);
        } else {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            message = "请允许写入存储，以便保存下载的文件";
            grant = new ActionClickListener(activity, permission, 0);
        }
        // The dialog is shown on every call that lacks access. false is returned at once without
        // waiting for the user's answer, so the caller has to be invoked again after a grant.
        new AlertDialog.Builder(activity)
                .setTitle("需要存储权限")
                .setMessage(message)
                .setPositiveButton("授权", grant)
                .setNegativeButton("取消", null)
                .show();
        return false;
    }
}
