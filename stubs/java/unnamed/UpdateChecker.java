// Stand-in for an app-store update checker: the store is not reachable, so it always finds no update.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UpdateChecker {
    private static final String TAG = "UpdateChecker";

    public final Activity activity;
    public String positiveLabel;
    public String negativeLabel;
    public int intervalDays;
    public boolean forced;
    public UpdateListener listener;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void setPositiveLabel(String label) {
        positiveLabel = label;
    }

    public void setNegativeLabel(String label) {
        negativeLabel = label;
    }

    public void setIntervalDays(int days) {
        intervalDays = days;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void check() {
        Log.d(TAG, "no update found");
        if (listener != null) {
            listener.onUpdateResult(true, false, null);
        }
    }

    public static void checkNow(Context context) {
        Log.d(TAG, "no update found");
    }
}
