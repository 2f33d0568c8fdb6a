/*
 * Holds the logged-in user's session and persists it as JSON in a private preferences file. load
 * rebuilds the session from that JSON, or returns null when none was saved.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class LoginSession {
    /**
     * Used as the intent extra key under which the session's JSON travels.
     */
    public static final String EXTRA = "https://api.e-sentral.com/index.php/devlogin/login";

    @SerializedName("user_id")
    public String userId;
    public String username;
    @SerializedName("login_key")
    public String loginKey;
    public String secret;

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static void store(Context ctx, String userId) {
        prefs(ctx).edit().putString("user_id", userId).apply();
    }

    public void save(Context ctx) {
        prefs(ctx).edit().putString("json", new Gson().toJson(this)).apply();
    }

    public static LoginSession load(Context ctx) {
        String json = prefs(ctx).getString("json", null);
        return json == null ? null : new Gson().fromJson(json, LoginSession.class);
    }

    public static void clear(Context ctx, LoginSession session) {
        // Removes both the saved JSON and the separately stored user id.
        prefs(ctx).edit().remove("json").remove("user_id").apply();
    }
}
