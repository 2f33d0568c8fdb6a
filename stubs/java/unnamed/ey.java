// Stand-in for PRDownloader (obfuscated as ey): initializing only keeps the configuration;
// nothing downloads through it.
package unnamed;

import android.content.Context;

public class ey {
    public static fy config;

    public static void a(Context context) {
        a(context, fy.f().a());
    }

    public static void a(Context context, fy config) {
        ey.config = config;
    }
}
