/*
 * Shows and hides the status bar through SYSTEM_UI_FLAG_FULLSCREEN on the decor view and calls the
 * listener only when visible actually changes. setup marks the bar visible, so a first hide after
 * setup is reported.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public class BarController {

    public interface Listener {
        void onVisibilityChanged(boolean visible);
    }

    public View decor;
    public Listener listener;
    public boolean visible;

    public BarController(Activity activity, View decor, int flags) {
        this.decor = decor;
    }

    public void setup() {
        visible = true;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        // Clears only the fullscreen bit and keeps the other system UI flags.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
        // A repeated show sends no second callback.
        if (!visible) {
            visible = true;
            if (listener != null) listener.onVisibilityChanged(true);
        }
    }

    public void hide() {
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (visible) {
            visible = false;
            if (listener != null) listener.onVisibilityChanged(false);
        }
    }
}
