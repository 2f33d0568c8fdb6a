package com.bramelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bramelia.android.login.Activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.R;

/**
 * Starts the app as its host would (here Robolectric is the host): the stub server first, then the
 * launcher screen, and prints what the screen shows. With -Dusername=.. -Dpassword=.. it signs in and
 * prints the booklist too. Run: mvn test -Dtest=StartApp (the default test run skips this class).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stub server: " + Jobs.server());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("== LoginActivity shows:\n" + Jobs.texts(login.getWindow().getDecorView()));
        if (System.getProperty("username") == null) return;
        ((EditText) login.findViewById(R.id.login_edittext_username)).setText(System.getProperty("username"));
        ((EditText) login.findViewById(R.id.login_edittext_password)).setText(System.getProperty("password"));
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login.findViewById(R.id.login_button_signin).performClick();
        Intent[] next = new Intent[1];
        Jobs.until(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null && next[0].getComponent() != null);
        Activity screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        Thread.sleep(1000);
        Jobs.until(() -> true);
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:\n" + Jobs.texts(screen.getWindow().getDecorView()));
    }
}
