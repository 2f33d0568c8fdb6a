/*
 * Only setTint and wrap, both handed to AndroidX.
 */
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

/** Bridge for ratingdialog 1.0.8 (AndroidX DrawableCompat is final, so delegate). */
public final class DrawableCompat {
    private DrawableCompat() {
    }

    public static void setTint(Drawable drawable, int tint) {
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, tint);
    }

    public static Drawable wrap(Drawable drawable) {
        return androidx.core.graphics.drawable.DrawableCompat.wrap(drawable);
    }
}
