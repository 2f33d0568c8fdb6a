/*
 * Builds the app's common dialogs from an activity: a plain alert, an alert whose button opens
 * this app's system settings page, and a progress dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

public class DialogUtils {
    public static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(activity.getString(R.string.common_ok), null)
            .show();
    }

    public static void showSettingsDialog(final Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(activity.getString(R.string.login_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The package URI targets this app's own details screen, where the user can
                    // change permissions.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                }
            })
            .show();
    }

    public static ProgressDialog createProgressDialog(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        // The user cannot dismiss it; the caller must show it and later dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }
}
