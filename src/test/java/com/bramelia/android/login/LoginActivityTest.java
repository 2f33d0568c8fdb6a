/*
 * Robolectric tests of the sign-in flow against the test server: form, keyboard and Facebook
 * sign-in, the saved-accounts list, the language menu, registration and password recovery, a
 * stored session that skips the form, and permission and back handling. Success shows as a started
 * BooklistActivity whose LoginSession.EXTRA holds the signed-in user, failure as field errors,
 * dialogs and toasts. setUp grants storage and location, and only the last test denies them again.
 */
package com.bramelia.android.login;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.Jobs;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.login.Activities.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    Application app;
    String api;

    @Before
    public void setUp() throws Exception {
        api = Jobs.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent next(Activity a) throws Exception {
        // A one-element array holds the result because the lambda cannot assign a local;
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        Intent[] n = new Intent[1];
        Jobs.until(() -> (n[0] = shadowOf(a).getNextStartedActivity()) != null);
        return n[0];
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String dialog() {
        return Jobs.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void startsOnTheSignInForm() {
        // Each of the three strings must appear somewhere in the screen's text.
        LoginActivity a = start(LoginActivity.class, null);
        String screen = Jobs.texts(a.getWindow().getDecorView());
        for (int text : new int[] {R.string.login_button_signin_text, R.string.login_hint_username, R.string.login_hint_password}) {
            assertTrue(screen, screen.contains(a.getString(text)));
        }
    }

    @Test
    public void signsInWithTheFormOrTheKeyboard() throws Exception {
        LoginActivity a = start(LoginActivity.class, null);
        EditText user = a.findViewById(R.id.login_edittext_username), pass = a.findViewById(R.id.login_edittext_password);
        View button = a.findViewById(R.id.login_button_signin);
        // Username is checked before password, and neither empty field opens a dialog.
        button.performClick();
        assertNotNull(user.getError());
        user.setText("Alice");
        button.performClick();
        assertNotNull(pass.getError());
        assertNull(ShadowDialog.getLatestDialog());

        pass.setText("wrong");
        button.performClick();
        // A wrong password shows a progress dialog, replaces it with the error dialog and starts
        // nothing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Jobs.until(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        assertTrue(dialog().contains(a.getString(R.string.login_authenticate_error_invalid)));
        assertNull(shadowOf(a).getNextStartedActivity());

        pass.setText("secret1");
        // IME_ACTION_SEND on the password field signs in just as the button does.
        pass.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Intent i = next(a);
        assertEquals(BooklistActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getStringExtra(LoginSession.EXTRA).contains("\"user_id\":\"1\""));
        // "Alice" was typed, but the first saved account must read "alice".
        assertEquals("alice", Account.getSavedAccounts(app).get(0).username);
    }

    @Test
    public void signsInWithFacebook() throws Exception {
        LoginActivity a = start(LoginActivity.class, null);
        // Without the facebook.profile property the button gives the common error toast; system
        // properties are JVM-wide, so the property is set only around the click and cleared again.
        System.clearProperty("facebook.profile");
        a.findViewById(R.id.login_button_facebook).performClick();
        assertEquals(a.getString(R.string.common_error_msg), ShadowToast.getTextOfLatestToast());

        File profile = File.createTempFile("profile", ".json");
        // The profile names a cover on the test server, which must be saved in the cover directory
        // under the Facebook id 1001.
        Files.writeString(profile.toPath(), "{\"id\":\"1001\",\"name\":\"Bob\",\"email\":\"bob@example.com\","
            + "\"cover\":{\"source\":\"" + api + "covers/101.png\"}}");
        System.setProperty("facebook.profile", profile.getPath());
        a.findViewById(R.id.login_button_facebook).performClick();
        String session = next(a).getStringExtra(LoginSession.EXTRA);
        System.clearProperty("facebook.profile");
        assertTrue(session, session.contains("\"username\":\"bob\""));
        assertTrue(new File(FileUtils.getCoverDir(app), "1001").length() > 0);
    }

    @Test
    public void savedAccountsDropDownAndFilter() throws Exception {
        Account alice = new Account(), bob = new Account();
        alice.username = "alice";
        bob.username = "bob";
        bob.facebookId = "1001";
        Account.save(app, alice);
        Account.save(app, bob);
        LoginActivity a = start(LoginActivity.class, null);
        AutoCompleteTextView user = a.findViewById(R.id.login_edittext_username);
        System.clearProperty("facebook.profile");
        for (String typed : new String[] {"al", "bo"}) {
            user.setText("x");
            // The accounts button empties the field and, after 100 ms on the main looper, lists
            // both saved accounts; typing "al" or "bo" narrows the list to one.
            a.findViewById(R.id.login_button_accounts).performClick();
            assertEquals("", user.getText().toString());
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertTrue(user.isPopupShowing() && user.getAdapter().getCount() == 2);
            user.setText(typed);
            Jobs.until(() -> user.getAdapter().getCount() == 1);
            user.setListSelection(0);
            user.performCompletion();
            // Completing alice raises no toast, while bob carries a Facebook id and, with no
            // facebook.profile set, gives the error toast.
            assertEquals(typed.equals("al") ? null : a.getString(R.string.common_error_msg), ShadowToast.getTextOfLatestToast());
        }
        // After a completion, focus must be on the password field.
        assertTrue(a.findViewById(R.id.login_edittext_password).hasFocus());
    }

    @Test
    public void changesTheLanguageFromTheMenu() throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        for (String language : new String[] {"Bahasa Melayu", "English"}) {
            androidx.appcompat.widget.Toolbar bar = c.get().findViewById(R.id.toolbar);
            bar.getMenu().performIdentifierAction(R.id.login_language, 0);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            // Position 1 of the list picks Bahasa Melayu and 0 English; the screen must then show
            // the username text in that language.
            d.getListView().performItemClick(null, language.startsWith("B") ? 1 : 0, 0);
            Jobs.until(() -> true);
            String screen = Jobs.texts(c.get().getWindow().getDecorView());
            assertTrue(screen, screen.contains(language.startsWith("B") ? "Nama pengguna" : "Username"));
        }
    }

    @Test
    public void registersANewUserAndRecoversAPassword() throws Exception {
        LoginActivity a = start(LoginActivity.class, null);
        a.findViewById(R.id.login_button_newuser).performClick();
        NewUserActivity n = start(NewUserActivity.class, next(a));
        String[] form = {"DoraLee", "secret4", "Dora", "dora@example.com"};
        int[] ids = {R.id.newuser_edittext_username, R.id.newuser_edittext_password, R.id.newuser_edittext_name, R.id.newuser_edittext_email};
        for (int i = 0; i < 4; i++) type(n, ids[i], form[i]);
        n.findViewById(R.id.newuser_button_register).performClick();
        // Registering finishes NewUserActivity; the new account then signs in on the first form.
        Jobs.until(n::isFinishing);
        type(a, R.id.login_edittext_username, "DoraLee");
        type(a, R.id.login_edittext_password, "secret4");
        a.findViewById(R.id.login_button_signin).performClick();
        assertTrue(next(a).getStringExtra(LoginSession.EXTRA).contains("\"username\":\"DoraLee\""));

        a.findViewById(R.id.login_textview_forgot_password).performClick();
        PasswordRecoveryActivity r = start(PasswordRecoveryActivity.class, next(a));
        for (String email : new String[] {"alice@example.com", "nobody@example.com"}) {
            type(r, R.id.recovery_edittext_email, email);
            r.findViewById(R.id.recovery_button_send).performClick();
            // A known email must produce the "sent to" message and an unknown one "not found".
            Jobs.until(() -> ((TextView) r.findViewById(R.id.recovery_textview_message)).getText().toString().contains(email.startsWith("a") ? "sent to " + email : "not found"));
        }
    }

    @Test
    public void storedSessionSkipsTheForm() throws Exception {
        LoginSession s = new LoginSession();
        s.userId = "1";
        s.username = "alice";
        s.save(app);
        // With a saved session the form is skipped: TAG_BOOK is passed on unchanged, SITELOAD_TAG
        // is added and LoginActivity finishes.
        LoginActivity a = start(LoginActivity.class, new Intent().putExtra("TAG_BOOK", "{\"id\":\"101\"}"));
        Intent i = next(a);
        assertEquals("{\"id\":\"101\"}", i.getStringExtra("TAG_BOOK"));
        assertTrue(i.getStringExtra(LoginSession.EXTRA).contains("alice"));
        assertTrue(i.hasExtra("SITELOAD_TAG") && a.isFinishing());
    }

    @Test
    public void backPermissionsAndScreenView() throws Exception {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        LoginActivity a = start(LoginActivity.class, null);
        // With both permissions denied, starting asks for them with request code 104, and the
        // first analytics hit must carry "Login" under "&cd".
        assertEquals(104, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("Login", ((BaseApplication) app).getAnalytics().hits.get(0).get("&cd"));
        type(a, R.id.login_edittext_username, "alice");
        type(a, R.id.login_edittext_password, "secret1");
        a.findViewById(R.id.login_button_signin).performClick();
        // Signing in without storage asks again with code 101 and opens no progress dialog.
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        // Denied with no rationale to show, the dialog offers the settings button; with the
        // rationale flag set it does not.
        a.onRequestPermissionsResult(101, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        assertTrue(dialog().contains(a.getString(R.string.login_settings)));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        a.onRequestPermissionsResult(101, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        assertFalse(dialog().contains(a.getString(R.string.login_settings)));

        // Earlier starts are cleared so next returns the intent from the back press, which must be
        // the home screen's main intent.
        shadowOf(a).clearNextStartedActivities();
        a.onBackPressed();
        Intent home = next(a);
        assertTrue(Intent.ACTION_MAIN.equals(home.getAction()) && home.hasCategory(Intent.CATEGORY_HOME));
    }
}
