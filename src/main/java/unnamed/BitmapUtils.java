/*
 * Scales a bitmap to a float width and height, rounded to whole pixels, passing null through.
 */
package unnamed;

import android.graphics.Bitmap;

public class BitmapUtils {

    public static Bitmap scale(Bitmap bitmap, float width, float height) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(width), Math.round(height), true);
    }
}
