/*
 * Gson model of a logged-in account, plus the list of saved accounts kept as JSON under "list" in
 * the "accounts" preferences. save replaces any entry with the same username, and toSession
 * converts an account to a LoginSession. initialize resumes a stored session by going straight
 * into completeLogin.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.bramelia.android.login.Activities.LoginActivity;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class Account {
    /**
     * Filled from the user_id key of the server's login reply.
     */
    @SerializedName("user_id")
    public String id;
    public String username;
    public String name;
    public String email;
    @SerializedName("facebook_id")
    public String facebookId;
    @SerializedName("login_key")
    public String loginKey;
    public String secret;

    public static void initialize(LoginActivity activity) {
        LoginSession session = LoginSession.load(activity);
        // With no stored session the login screen stays in place.
        if (session == null) return;
        // Only the four session fields are filled; name, email and facebookId stay null.
        Account account = new Account();
        account.id = session.userId;
        account.username = session.username;
        account.loginKey = session.loginKey;
        account.secret = session.secret;
        AccountAuth.completeLogin(activity, account, activity.getIntent().getExtras(), LoginActivity.getSiteTag(activity));
    }

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("accounts", Context.MODE_PRIVATE);
    }

    public static ArrayList<Account> getSavedAccounts(Context ctx) {
        String json = prefs(ctx).getString("list", null);
        // Nothing saved yet gives an empty list.
        if (json == null) return new ArrayList<Account>();
        return new Gson().fromJson(json, new TypeToken<ArrayList<Account>>() {}.getType());
    }

    public static void save(Context ctx, Account account) {
        ArrayList<Account> accounts = getSavedAccounts(ctx);
        // Walks backwards so removing index i does not shift an unchecked entry into position i.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).username.equals(account.username)) accounts.remove(i);
        }
        // Appended at the end, so the most recent login is last.
        accounts.add(account);
        prefs(ctx).edit().putString("list", new Gson().toJson(accounts)).apply();
    }

    public LoginSession toSession() {
        LoginSession session = new LoginSession();
        session.userId = id;
        session.username = username;
        session.loginKey = loginKey;
        session.secret = secret;
        return session;
    }

    @Override
    public String toString() {
        // Used by AccountAdapter as each row's text.
        return username;
    }
}
