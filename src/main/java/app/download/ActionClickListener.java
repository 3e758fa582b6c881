/*
 * Handles a dialog button press in one of two ways chosen by mode. Mode 0 requests a runtime
 * permission. Any other mode launches an Intent and shows a short toast if the launch fails. The
 * dialog and the pressed index are ignored.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.web.browser.BrowserActivity;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final Object payload;

    public ActionClickListener(Activity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        switch(this.mode) {
            case 0: {
                // In mode 0 the payload must be a single permission name. The result comes back to
                // the activity's permission callback under request code 1001.
                String[] permissions = {(String) this.payload};
                ActivityCompat.requestPermissions(this.activity, permissions, 1001);
                return;
            }
            default: {
            // In the other modes the activity must be a BrowserActivity, because this cast sits
            // outside the try block.
            Context context = (BrowserActivity)this.activity;
            try {
                context.startActivity(((Intent)this.payload));
            }
            catch(Exception e) {
                Toast.makeText(context, "\u65E0\u6CD5\u6253\u5F00\u5E94\u7528", 0).show();
            }

            return;
        }
        }
    }
}
