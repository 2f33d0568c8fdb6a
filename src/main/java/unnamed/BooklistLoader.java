/*
 * Fetches the user's book list from the server and reports progress and the parsed list through a
 * Callback. load posts the user id and login key as a form body on the thread pool. The response
 * handler then runs on the main thread and calls onLoadFinish before parsing.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class BooklistLoader {

    public interface Callback {
        void onLoadStart();

        void onLoadFinish();

        void onLoaded(ArrayList<Book> books);

        void onError(String message);
    }

    public final Activity activity;
    public final LoginSession session;
    public final Callback callback;

    public BooklistLoader(Activity activity, LoginSession session, Callback callback) {
        this.activity = activity;
        this.session = session;
        this.callback = callback;
    }

    public void load() {
        callback.onLoadStart();
        String data = new Uri.Builder()
                .appendQueryParameter("user_id", session.userId)
                .appendQueryParameter("login_key", session.loginKey)
                .build().getEncodedQuery();
        new HttpRequestTask(data, (result, contentType) -> {
            callback.onLoadFinish();
            ArrayList<Book> books = null;
            try {
                books = new Gson().fromJson(result, new TypeToken<ArrayList<Book>>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed request yields a null body, which Gson turns into null, and malformed JSON
            // is caught, so both end in onError.
            if (books == null) {
                callback.onError(activity.getString(R.string.booklist_load_error));
            } else {
                callback.onLoaded(books);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiClient.baseUrl + "api/booklist");
    }

    public void refresh() {
        // Repeats the full request and callback sequence.
        load();
    }
}
