// Stand-in for the Facebook SDK's LoginButton: a click signs in as the profile whose JSON file the
// system property facebook.profile names (success if readable, error if not), or cancels when it is unset.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
    public static final int REQUEST_CODE = 64206;

    public List<String> readPermissions;
    private CallbackManager callbackManager;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText().length() == 0) {
            setText("Continue with Facebook");
        }
        setOnClickListener(v -> logIn());
    }

    /**
     * Permissions are only stored; unlike the SDK, no sign-in asks for them.
     */
    public void setReadPermissions(String... permissions) {
        readPermissions = Arrays.asList(permissions);
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        callbackManager = manager;
        manager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String profile = data.getStringExtra("profile");
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (!new File(profile).canRead()) {
                callback.onError(new FacebookException("Cannot read the profile " + profile));
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(profile)));
            }
        });
    }

    private void logIn() {
        String profile = System.getProperty("facebook.profile");
        int resultCode = profile == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        // With no callback registered, a click does nothing, whereas the SDK's button still starts
        // a sign-in.
        if (callbackManager != null) {
            callbackManager.onActivityResult(REQUEST_CODE, resultCode, new Intent().putExtra("profile", profile));
        }
    }
}
