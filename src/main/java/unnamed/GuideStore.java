/*
 * Remembers per user whether a guide tagged by name should show, keyed as tag_userId; a guide
 * never set shows by default.
 */
package unnamed;

import android.content.Context;

public class GuideStore {

    public static boolean shouldShow(Context context, String tag, String userId) {
        return context.getSharedPreferences("guide", Context.MODE_PRIVATE).getBoolean(tag + "_" + userId, true);
    }

    public static void setShow(Context context, boolean show, String tag, String userId) {
        context.getSharedPreferences("guide", Context.MODE_PRIVATE).edit().putBoolean(tag + "_" + userId, show).apply();
    }
}
