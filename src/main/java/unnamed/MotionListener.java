/*
 * Detects shakes from accelerometer readings and reports a running shake count to a listener.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public class MotionListener implements SensorEventListener {

    public interface Listener {
        void onShake(int count);
    }

    public static final float THRESHOLD = 2.7F * SensorManager.GRAVITY_EARTH;
    public Listener listener;
    public long lastShake;
    public int count;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Subtracts gravity from the acceleration magnitude; a reading of 40 gives about 30.2,
        // above the threshold of about 26.5.
        double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (force < THRESHOLD || listener == null) return;
        long now = SystemClock.uptimeMillis();
        // Shakes within 500 ms continue the count, so shakes at 1000 and 1300 ms give 2, and one
        // at 2000 ms starts again at 1.
        count = now - lastShake <= 500 && count > 0 ? count + 1 : 1;
        lastShake = now;
        listener.onShake(count);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
