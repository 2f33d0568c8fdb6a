/*
 * Shows a short toast from the application context, so callers need no activity.
 */
package unnamed;

import android.widget.Toast;

import com.bramelia.android.BaseApplication;

public class Toaster {
    public static void show(String text) {
        Toast.makeText(BaseApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
