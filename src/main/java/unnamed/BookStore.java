/*
 * Keeps per-user book download status in a private preferences file under keys built as
 * userId_bookId; user 7 and book abc use key 7_abc.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class BookStore {

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("books", Context.MODE_PRIVATE);
    }

    public static void setStatus(Context context, int status, String bookId, String userId) {
        prefs(context).edit().putInt(userId + "_" + bookId, status).apply();
    }

    public static int getStatus(Context context, String bookId, String userId) {
        // A key never set reads as 0, the not-downloaded status.
        return prefs(context).getInt(userId + "_" + bookId, 0);
    }

    public static void saveKey(Context context, String key, String bookId, String name) {
        prefs(context).edit().putString(name, key).apply();
    }
}
