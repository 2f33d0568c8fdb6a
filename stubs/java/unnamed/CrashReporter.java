// Stand-in for a crash-reporting service: keeps the user id, the recorded exceptions and the custom
// keys in memory and logs them.
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashReporter {
    private static final String TAG = "CrashReporter";
    private static final CrashReporter instance = new CrashReporter();

    public String userId;
    public final List<Throwable> exceptions = new ArrayList<>();
    public final Map<String, String> keys = new HashMap<>();

    public static CrashReporter getInstance() {
        return instance;
    }

    public synchronized void setUserId(String id) {
        Log.d(TAG, "user " + id);
        userId = id;
    }

    public synchronized void recordException(Throwable e) {
        Log.w(TAG, "recorded", e);
        exceptions.add(e);
    }

    public synchronized void setCustomKey(String key, String value) {
        Log.d(TAG, key + " = " + value);
        keys.put(key, value);
    }
}
