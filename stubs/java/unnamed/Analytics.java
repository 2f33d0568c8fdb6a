// Stand-in for a Google Analytics tracker: keeps each sent hit, with the current screen name as "&cd".
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Analytics {
    public String screenName;
    public final List<Map<String, String>> hits = new ArrayList<>();

    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.d("Analytics", "hit " + hit);
        hits.add(hit);
    }
}
