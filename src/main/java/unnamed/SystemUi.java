/*
 * Handles the system navigation bar. It hides the bar while keeping the other UI flags, and reads
 * the platform's own resources to learn whether the bar is shown and how tall it is.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public class SystemUi {

    public static void hideNavigation(View decor) {
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // A missing platform resource has id 0, which is read as no bar here and as height 0
        // below.
        return id > 0 && resources.getBoolean(id);
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
