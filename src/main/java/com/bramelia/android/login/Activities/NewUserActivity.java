/*
 * Registration form that posts username, password, name and email as a form-encoded body to
 * api/register and reacts to the JSON reply. A reply whose status is "OK" shows a success toast
 * and closes the screen. Any other outcome shows an alert with the server's error text or a
 * default message.
 */
package com.bramelia.android.login.Activities;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.bramelia.android.BaseApplication;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.DialogUtils;
import unnamed.HttpRequestTask;
import unnamed.R;
import unnamed.Toaster;

public class NewUserActivity extends AppCompatActivity {
    public EditText usernameView, passwordView, nameView, emailView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseApplication) getApplication()).registerActivity(this);
        setContentView(R.layout.login_newuser_activity);
        usernameView = findViewById(R.id.newuser_edittext_username);
        passwordView = findViewById(R.id.newuser_edittext_password);
        nameView = findViewById(R.id.newuser_edittext_name);
        emailView = findViewById(R.id.newuser_edittext_email);
        findViewById(R.id.newuser_button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    public void register() {
        // Uri.Builder percent-encodes each value; for example, a name of "Ann Lee" is sent as
        // name=Ann%20Lee.
        String data = new Uri.Builder()
            .appendQueryParameter("username", usernameView.getText().toString())
            .appendQueryParameter("password", passwordView.getText().toString())
            .appendQueryParameter("name", nameView.getText().toString())
            .appendQueryParameter("email", emailView.getText().toString())
            .build().getEncodedQuery();
        // Runs on the thread-pool executor, so each tap on register sends a separate request.
        new HttpRequestTask(data, new HttpRequestTask.Callback() {
            @Override
            public void onResult(String result, String contentType) {
                // Used when the request gave no result, the body is not JSON, or the reply has no
                // error key.
                String error = getString(R.string.login_newuser_error);
                if (result != null) try {
                    JSONObject json = new JSONObject(result);
                    // optString returns "" for a missing status, so such replies fall through to
                    // the error path.
                    if ("OK".equals(json.optString("status"))) {
                        Toaster.show(getString(R.string.login_newuser_success));
                        finish();
                        return;
                    }
                    error = json.optString("error", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DialogUtils.showAlert(NewUserActivity.this, getString(R.string.login_newuser_title), error);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiClient.baseUrl + "api/register");
    }
}
