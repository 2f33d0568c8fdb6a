/*
 * Login screen that signs a user in with a username and password or through Facebook, then passes
 * the resulting Account and an optional site tag to AccountAuth.completeLogin. onCreate sets up
 * the toolbar, hides controls by app name and resource flags, wires the form and its saved-account
 * suggestions, and registers the Facebook callback. The Facebook flow only completes because
 * onActivityResult forwards to the CallbackManager created there. A password login runs only once
 * write-storage permission is granted. Both paths show a progress dialog while AccountAuth works
 * and log success or failure events to Firebase Analytics.
 */
package com.bramelia.android.login.Activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.login.register.view.activity.RegistrationActivity;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Account;
import unnamed.AccountAdapter;
import unnamed.AccountAuth;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AlertDialog;
import unnamed.Bools;
import unnamed.Colors;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import unnamed.CoverDownloadTask;
import unnamed.CrashReporter;
import unnamed.DeviceInfo;
import unnamed.DialogUtils;
import unnamed.Drawables;
import unnamed.Ids;
import unnamed.Layouts;
import unnamed.Menus;
import unnamed.Analytics;
import unnamed.Params;
import unnamed.Strings;
import unnamed.Styles;

public class LoginActivity extends AppCompatActivity
{
    /**
     * Value of the SITELOAD_TAG intent extra, null when absent; both login paths pass it unchanged
     * to completeLogin.
     */
    public String siteTag;
    public LoginButton facebookLoginButton;
    /**
     * Created in setupFacebookLogin during onCreate; onActivityResult depends on that, since it
     * calls this without a null check.
     */
    public CallbackManager callbackManager;

    public FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        BaseApplication application = (BaseApplication)getApplication();
        application.registerActivity(this);

        // Initialized before setContentView inflates the layout that holds the Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(Layouts.login_activity);

        if (getResources().getBoolean(Bools.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Optional site tag from the launching intent
        try {
            siteTag = getIntent().getStringExtra("SITELOAD_TAG");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Assigned before any listener is registered, because every login callback logs through
        // this field.
        analytics = FirebaseAnalytics.getInstance(this);

        setupToolbar();
        applyBrandVisibility();
        setupLoginForm();
        setupFacebookLogin();

        // Runs last, after all views and listeners have been set up.
        Account.initialize(this);
    }

    /**
     * Asks Facebook for the public_profile and email permissions. On success a Graph me request
     * fetches the profile, the cover image is downloaded and saved on a worker thread, and control
     * then returns to the UI thread, which ends the Facebook session, dismisses the dialog and
     * calls loginWithFacebook.
     */
    public final void setupFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton = findViewById(Ids.login_button_facebook);
        facebookLoginButton.setReadPermissions("public_profile", "email");
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                final ProgressDialog progressDialog = DialogUtils.createProgressDialog(LoginActivity.this, getString(Strings.login_authenticate_loading));
                // Any exception from showing the dialog is swallowed, so the Graph request still
                // starts.
                try { progressDialog.show(); } catch (Exception e) { }

                Bundle parameters = new Bundle();
                // Limits the Graph response to these fields; the callback below reads id, name,
                // email and cover.
                parameters.putString("fields", "id,name,email,picture,cover");

                GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(final JSONObject json, GraphResponse response) {
                            // The cover download and save run on this thread; every UI change is
                            // posted back with runOnUiThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String id = null;
                                    String name = null;
                                    String email = null;

                                    // Each field is read in its own try, so a missing field leaves
                                    // only that value null. Login goes ahead only when all three
                                    // are present; otherwise, or for a null response, the server
                                    // error alert is shown.
                                    if (json != null) {
                                        try {
                                            id = json.getString("id");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            name = json.getString("name");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            email = json.getString("email");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (id != null && name != null && email != null) {
                                            // discover cover uri
                                            try {
                                                // A missing or malformed cover field only skips
                                                // saving the cover, and login still goes ahead. The
                                                // bitmap is saved under the Facebook id.
                                                String cover = new JSONObject(json.getString("cover")).getString("source");
                                                Bitmap bm = CoverDownloadTask.downloadBitmap(cover);
                                                CoverDownloadTask.saveBitmap(LoginActivity.this, bm, id);
                                            } catch (JSONException e) { e.printStackTrace(); }

                                            // id, email and name are assigned more than once
                                            // above, so Java requires these final copies before
                                            // the Runnable can capture them.
                                            final String idCopy = id;
                                            final String emailCopy = email;
                                            final String nameCopy = name;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The Facebook session is ended on every outcome,
                                                    // after the profile data has been read.
                                                    LoginManager.getInstance().logOut();
                                                    progressDialog.dismiss();
                                                    handleFacebookLogin(LoginActivity.this, idCopy, emailCopy, nameCopy);
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LoginManager.getInstance().logOut();
                                                    progressDialog.dismiss();
                                                    DialogUtils.showAlert(LoginActivity.this,
                                                        getString(Strings.login_authenticate_error_title),
                                                        getString(Strings.login_authenticate_error_server));
                                                }
                                            });
                                        }
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LoginManager.getInstance().logOut();
                                                progressDialog.dismiss();
                                                DialogUtils.showAlert(LoginActivity.this,
                                                    getString(Strings.login_authenticate_error_title),
                                                    getString(Strings.login_authenticate_error_server));
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    });
                request.setParameters(parameters);
                request.executeAsync();

                loginResult.getAccessToken();
            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login only shows a short toast with the generic error
                // message.
                Toast.makeText(LoginActivity.this, getString(Strings.common_error_msg), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                DialogUtils.showAlert(LoginActivity.this,
                    getString(Strings.common_error_title),
                    getString(Strings.common_error_msg));
            }
        });
    }

    /**
     * The sign-in button and the keyboard's send action both go through handleLoginClick, so both
     * apply the storage permission check; the next action on the username field moves focus to the
     * password.
     */
    public final void setupLoginForm() {
        // Set up the login form.
        final AutoCompleteTextView usernameView = findViewById(Ids.login_edittext_username);
        final EditText passwordView = findViewById(Ids.login_edittext_password);
        passwordView.setHintTextColor(Color.parseColor("#110F10"));

        Button signInButton = findViewById(Ids.login_button_signin);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleLoginClick(LoginActivity.this, usernameView, passwordView);
            }
        });
        passwordView.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    handleLoginClick(LoginActivity.this, usernameView, passwordView);
                    // Returning true consumes the send action; any other action returns false and
                    // gets default handling.
                    return true;
                }
                return false;
            }
        });
        usernameView.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordView.requestFocus();
                    return true;
                }
                return false;
            }
        });

        setupAccountSuggestions(usernameView, passwordView);
        // One specific app name sets the username text to black.
        if (getResources().getString(Strings.app_name).equalsIgnoreCase("PIDL"))
            usernameView.setTextColor(getResources().getColor(Colors.black));
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(Ids.toolbar);
        toolbar.setTitle(getString(Strings.login_button_signin_text));

        // One specific app name gets a gradient toolbar background.
        if (getResources().getString(Strings.app_name).equals("PIDL")) toolbar.setBackground(getResources().getDrawable(Drawables.grad1));
        toolbar.inflateMenu(Menus.login_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The language item is delegated to BaseApplication.changeLanguage; other items
                // return false and are not consumed.
                if (item.getItemId() == Ids.login_language) {
                    // Handle change language click
                    BaseApplication application = (BaseApplication)getApplication();
                    application.changeLanguage(LoginActivity.this);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Hides the Facebook button and the separator for two specific app names and for every
     * white-label build. White-label builds also hide the language entry, and then the isPinka
     * flag shows the new-user button while isSDK hides it along with forgot-password. If both
     * flags are set, isSDK runs last, so the new-user button ends up hidden.
     */
    public final void applyBrandVisibility() {
        String app_name = getResources().getString(Strings.app_name);
        if (getResources().getString(Strings.app_name).equalsIgnoreCase("Bukoo")) {
            findViewById(Ids.login_button_facebook).setVisibility(View.GONE);
            findViewById(Ids.login_textview_or).setVisibility(View.GONE);
        }
        if (app_name.equalsIgnoreCase("Book Capital")) {
            findViewById(Ids.login_button_facebook).setVisibility(View.GONE);
            findViewById(Ids.login_textview_or).setVisibility(View.GONE);
        }
        if(getResources().getBoolean(Bools.isWhiteLabel)){
            findViewById(Ids.login_button_facebook).setVisibility(View.GONE);
            findViewById(Ids.login_textview_or).setVisibility(View.GONE);
            findViewById(Ids.login_language).setVisibility(View.GONE);
            if(getResources().getBoolean(Bools.isPinka)){
                findViewById(Ids.login_language).setVisibility(View.GONE);
                findViewById(Ids.login_button_newuser).setVisibility(View.VISIBLE);
            }
            if(getResources().getBoolean(Bools.isSDK)){
                findViewById(Ids.login_language).setVisibility(View.GONE);
                findViewById(Ids.login_button_newuser).setVisibility(View.GONE);
                findViewById(Ids.login_textview_forgot_password).setVisibility(View.GONE);
            }
        }
    }

        /**
         * The View parameter is unused; one app name opens RegistrationActivity and every other
         * name opens NewUserActivity.
         */
        public void newUser(View view){
            if (getString(Strings.app_name).equals("KPM")) {
                startActivity(new Intent(LoginActivity.this, RegistrationActivity.class));
            } else {
                startActivity(new Intent(LoginActivity.this, NewUserActivity.class));
            }
        }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to the CallbackManager is what lets the Facebook LoginButton deliver its
        // result to the registered callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Back opens the home screen instead of calling super, so this activity is not finished
        // and the screen behind it is not shown.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void passwordRecovery(View view) {
        startActivity(new Intent(LoginActivity.this, PasswordRecoveryActivity.class));
    }

    public final void performLogin(final AutoCompleteTextView usernameView, final EditText passwordView) {

        // Reset errors.
        usernameView.setError(null);
        // Errors left from an earlier attempt are cleared before the new one.
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        final String username = usernameView.getText().toString().toLowerCase(Locale.US);
        // The username is lower-cased with Locale.US, e.g. User@Mail becomes user@mail whatever
        // the device locale; the password is sent as typed.
        final String password = passwordView.getText().toString();

        AccountAuth.login(LoginActivity.this, new AccountAuth.Listener() {
                // Created on the first onLoading and reused afterwards; onFinished dismisses it
                // only if it was created.
                public Dialog dialog;

                @Override
                public void onLoading() {
                    if (dialog == null) {
                        dialog = DialogUtils.createProgressDialog(LoginActivity.this, getString(Strings.login_authenticate_loading));
                    }
                    dialog.show();
                }

                @Override
                public void onSuccess(final Account account) {
                    CrashReporter crashReporter = CrashReporter.getInstance();
                    // The account id is set in analytics and the crash reporter before
                    // completeLogin.
                    analytics.setUserId(account.id);
                    crashReporter.setUserId(account.id);
                    Bundle params = new Bundle();
                    params.putString("method", "username");
                    analytics.logEvent("login", params);
                    AccountAuth.completeLogin(LoginActivity.this, account, null, siteTag);
                }

                @Override
                public void onError(int field, String message) {
                    // Field 1 marks the username and 2 the password, each getting an inline error
                    // and focus. Any other value is treated as a credential failure, which logs
                    // failed_login with the username and shows the invalid-credentials alert.
                    if (field == 1) {
                        usernameView.setError(message);
                        usernameView.requestFocus();
                    } else if (field == 2) {
                        passwordView.setError(message);
                        passwordView.requestFocus();
                    } else {
                        Bundle params = new Bundle();
                        params.putString("method", "username");
                        params.putString("username", username);
                        analytics.logEvent("failed_login", params);
                        new AlertDialog.Builder(LoginActivity.this, Styles.AlertDialogCustoms)
                            .setTitle(getString(Strings.login_authenticate_error_title))
                            .setMessage(getString(Strings.login_authenticate_error_invalid))
                            .setPositiveButton(getString(Strings.common_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    }
                }

                @Override
                public void onFinished() {
                    if (dialog != null)
                        dialog.dismiss();
                }

            }, username, password, DeviceInfo.getDeviceId(this)
        );
    }

    /**
     * Fills the username dropdown with saved accounts, suggested once two characters are typed;
     * the dropdown button clears the field and opens the list. Picking a password account focuses
     * the password field and opens the keyboard. Picking an account with a Facebook id clears the
     * field and clicks the Facebook button, which starts that flow.
     */
    public final void setupAccountSuggestions(final AutoCompleteTextView usernameView, final EditText passwordView) {
        ImageButton dropdownButton = findViewById(Ids.login_button_accounts);
        dropdownButton.setOnClickListener(new UsernameClickListener(this, usernameView));

        ArrayList<Account> accounts = Account.getSavedAccounts(this);
        usernameView.setThreshold(2);
        usernameView.setAdapter(new AccountAdapter(this, Layouts.login_account_item, accounts));
        usernameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
                Account account = (Account)listView.getItemAtPosition(position);
                if (account.facebookId == null) {
                    passwordView.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passwordView, InputMethodManager.SHOW_IMPLICIT);
                } else { // Allow facebook login
                    usernameView.setText(null);
                    getFacebookLoginButton(LoginActivity.this).performClick();
                }
            }
        });
    }

    /**
     * Static helpers give listeners a way to call the activity's instance methods.
     */
    public static void handleLoginClick(LoginActivity activity, AutoCompleteTextView usernameView, EditText passwordView) {
        activity.loginWithStoragePermission(usernameView, passwordView);
    }

    public static String getSiteTag(LoginActivity activity) {
        return activity.siteTag;
    }

    public static void handleFacebookLogin(LoginActivity activity, String id, String email, String name) {
        activity.loginWithFacebook(id, email, name);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Tracking initialize
        BaseApplication application = (BaseApplication)getApplication();
        Analytics tracker = application.getAnalytics();
        tracker.setScreenName("Login");
        tracker.send(new Params().build());
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs on every start while either permission is missing. If both are missing, one
        // combined request is made with code 104; otherwise only the missing one is requested,
        // storage with 101 and location with 103.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION
                },
                104);
        }

        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                101
            );
        }

        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                103
            );
        }
    }

    /**
     * Without storage permission the login is not attempted; a request with code 101 is made, and
     * the result handler does not retry, so the user has to sign in again.
     */
    public final void loginWithStoragePermission(final AutoCompleteTextView usernameView, final EditText passwordView) {
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                101);
        } else {
            performLogin(usernameView, passwordView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                // An empty result or a granted permission needs no action. A denial the system
                // still allows a rationale for gets a plain alert; otherwise a dialog pointing to
                // settings is shown.
                if ((grantResults.length <= 0) ||
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Nothing to do.
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    DialogUtils.showAlert(this,
                        getString(Strings.storage_permission_not_granted),
                        getString(Strings.app_name) +
                        getString(Strings.promote_storage_permission));
                } else {
                    DialogUtils.showSettingsDialog(this,
                        getString(Strings.storage_permission_not_granted),
                        getString(Strings.app_name) +
                        getString(Strings.promote_storage_permission) +
                        getString(Strings.promote_setting_activity));
                }
                break;
            // Code 104 and any unlisted code are ignored.
            case 104:
                // Nothing to do.
                break;
        }
    }

    /**
     * Uses the same dialog pattern as performLogin. On failure it logs the Facebook id and email
     * and shows the message AccountAuth returned rather than a fixed text.
     */
    public final void loginWithFacebook(final String fbId, final String email, final String name) {
        AccountAuth.facebookLogin(LoginActivity.this, new AccountAuth.Listener() {
                public Dialog dialog;

                @Override
                public void onLoading() {
                    if (dialog == null) {
                        dialog = DialogUtils.createProgressDialog(LoginActivity.this, getString(Strings.login_authenticate_loading));
                    }
                    dialog.show();
                }

                @Override
                public void onSuccess(final Account account) {
                    CrashReporter crashReporter = CrashReporter.getInstance();
                    analytics.setUserId(account.id);
                    crashReporter.setUserId(account.id);
                    Bundle params = new Bundle();
                    params.putString("method", "facebook");
                    analytics.logEvent("login", params);
                    AccountAuth.completeLogin(LoginActivity.this, account, null, siteTag);
                }

                @Override
                public void onError(int field, String message) {
                    Bundle params = new Bundle();
                    params.putString("method", "facebook");
                    params.putString("fb_id", fbId);
                    params.putString("email", email);
                    analytics.logEvent("failed_login", params);

                    DialogUtils.showAlert(LoginActivity.this,
                        getString(Strings.login_authenticate_error_title),
                        message
                    );
                }

                @Override
                public void onFinished() {
                    if (dialog != null)
                        dialog.dismiss();
                }

            }, fbId, email, name, DeviceInfo.getDeviceId(this)
        );
    }

    /**
     * Used by the account suggestion listener to start the Facebook flow with a programmatic
     * click.
     */
    public static LoginButton getFacebookLoginButton(LoginActivity activity) {
        return activity.facebookLoginButton;
    }

    public static FirebaseAnalytics getAnalytics(LoginActivity activity) {
        return activity.analytics;
    }

}
