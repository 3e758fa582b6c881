/*
 * Opens the system settings screen for all-files access when a dialog button is pressed, whichever
 * button it is.
 */
package app.download;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class ManageStorageClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ManageStorageClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface unused, int choice) {
        Activity activity = this.activity;
        try {
            Intent intent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
            // The general screen and the per-app fallback both use request code 1002, so the
            // activity receives the result under one code either way.
            activity.startActivityForResult(intent, 1002);
        }
        catch(Exception e) {
            Intent appIntent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
            // The fallback screen is told which app to show through a package: URI built from this
            // app's package name.
            appIntent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(appIntent, 1002);
        }
    }
}
