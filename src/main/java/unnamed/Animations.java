/*
 * View slide helpers built on ViewPropertyAnimator. animate shows a view and moves it back to zero
 * translation; animateVisibility slides it off by its own width or height and then hides it;
 * fadeOut animates alpha to 0.
 */
package unnamed;

import android.view.View;

public class Animations {

    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int BOTTOM = 2;

    public static void animate(View view, int direction, int ms) {
        view.setVisibility(View.VISIBLE);
        view.animate().translationX(0).translationY(0).setDuration(ms).start();
    }

    // Slides the view out towards direction; at the end it is GONE when gone is true, else INVISIBLE.
    public static void animateVisibility(final View view, int direction, int ms, final boolean gone) {
        // Example: a 300 px wide view with LEFT gets x = -300 and y = 0; a 200 px high view with
        // BOTTOM gets x = 0 and y = 200.
        final float x = direction == LEFT ? -view.getWidth() : 0;
        final float y = direction == TOP ? -view.getHeight() : direction == BOTTOM ? view.getHeight() : 0;
        view.animate().translationX(x).translationY(y).setDuration(ms).withEndAction(new Runnable() {
            @Override
            public void run() {
                // If the view was moved elsewhere in the meantime, for instance by animate, it
                // stays visible.
                if (view.getTranslationX() == x && view.getTranslationY() == y) {
                    view.setVisibility(gone ? View.GONE : View.INVISIBLE);
                }
            }
        }).start();
    }

    public static void fadeOut(View view, int ms) {
        view.animate().alpha(0).setDuration(ms).start();
    }
}
