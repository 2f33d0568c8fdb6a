/*
 * Sends the entered email to api/recover and shows the reply both under the form and in an alert
 * dialog.
 */
package com.bramelia.android.login.Activities;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bramelia.android.BaseApplication;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.DialogUtils;
import unnamed.HttpRequestTask;
import unnamed.R;

public class PasswordRecoveryActivity extends AppCompatActivity {
    public EditText emailView;
    public TextView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseApplication) getApplication()).registerActivity(this);
        setContentView(R.layout.login_recovery_activity);
        emailView = findViewById(R.id.recovery_edittext_email);
        messageView = findViewById(R.id.recovery_textview_message);
        findViewById(R.id.recovery_button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recover();
            }
        });
    }

    public void recover() {
        String data = new Uri.Builder()
            .appendQueryParameter("email", emailView.getText().toString())
            .build().getEncodedQuery();
        new HttpRequestTask(data, new HttpRequestTask.Callback() {
            @Override
            public void onResult(String result, String contentType) {
                // Used when the request gave no result or the body is not JSON.
                String message = getString(R.string.login_recovery_error);
                if (result != null) try {
                    JSONObject json = new JSONObject(result);
                    // Precedence is "message", then "error", then the default; for example,
                    // {"error":"Unknown email"} shows "Unknown email".
                    message = json.optString("message", json.optString("error", message));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Stays on the screen after the alert is dismissed.
                messageView.setText(message);
                DialogUtils.showAlert(PasswordRecoveryActivity.this, getString(R.string.login_recovery_title), message);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiClient.baseUrl + "api/recover");
    }
}
