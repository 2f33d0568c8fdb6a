package com.bramelia.android.login;

import static org.junit.Assert.assertTrue;

import com.bramelia.android.Jobs;
import com.bramelia.android.login.Activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startsOnTheSignInForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String screen = Jobs.texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains(activity.getString(R.string.login_button_signin_text)));
        assertTrue(screen, screen.contains(activity.getString(R.string.login_hint_username)));
    }
}
