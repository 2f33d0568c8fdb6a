/*
 * Logs a user in with a username and password or with fbId, sending a form-encoded POST and
 * turning the JSON reply into an Account. post calls the Listener in order: onLoading, then
 * onFinished, then onSuccess or onError. On success the account is added to the saved list and its
 * session is stored. completeLogin then opens BooklistActivity with the session JSON and closes
 * the calling activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class AccountAuth {

    public interface Listener {
        void onLoading();
        void onSuccess(Account account);
        /**
         * Here field 0 means a server error, 1 the username and 2 the password.
         */
        void onError(int field, String message);
        void onFinished();
    }

    public static void login(Activity activity, Listener listener, String username, String password, String deviceId) {
        // Empty-field checks return before any request, so onLoading is not called for them.
        if (TextUtils.isEmpty(username)) {
            listener.onError(1, activity.getString(R.string.login_error_field_required));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            listener.onError(2, activity.getString(R.string.login_error_field_required));
            return;
        }
        String data = new Uri.Builder()
            .appendQueryParameter("username", username)
            .appendQueryParameter("password", password)
            .appendQueryParameter("device_id", deviceId)
            .build().getEncodedQuery();
        post(activity, listener, "api/login", data);
    }

    public static void facebookLogin(Activity activity, Listener listener, String fbId, String email, String name, String deviceId) {
        String data = new Uri.Builder()
            .appendQueryParameter("fb_id", fbId)
            .appendQueryParameter("email", email)
            .appendQueryParameter("name", name)
            .appendQueryParameter("device_id", deviceId)
            .build().getEncodedQuery();
        post(activity, listener, "api/fblogin", data);
    }

    public static void post(final Activity activity, final Listener listener, String path, String data) {
        listener.onLoading();
        new HttpRequestTask(data, new HttpRequestTask.Callback() {
            @Override
            public void onResult(String result, String contentType) {
                // Called before the outcome, so loading UI is cleared on both the success and
                // error paths.
                listener.onFinished();
                Account account = null;
                try {
                    // Gson returns null for a null or empty body, and a reply without user_id
                    // gives an Account with a null id; both count as a server error.
                    account = new Gson().fromJson(result, Account.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (account == null || account.id == null) {
                    listener.onError(0, activity.getString(R.string.login_authenticate_error_server));
                    return;
                }
                Account.save(activity, account);
                account.toSession().save(activity);
                listener.onSuccess(account);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiClient.baseUrl + path);
    }

    public static void completeLogin(Activity activity, Account account, Bundle extras, String siteTag) {
        LoginSession session = account.toSession();
        Intent intent = new Intent(activity, BooklistActivity.class);
        // The login intent's extras are copied first, so the session and SITELOAD_TAG put after
        // them override same-named keys.
        if (extras != null) intent.putExtras(extras);
        intent.putExtra(LoginSession.EXTRA, new Gson().toJson(session));
        intent.putExtra("SITELOAD_TAG", siteTag);
        activity.startActivity(intent);
        // Closing the caller keeps it off the back stack.
        activity.finish();
    }
}
