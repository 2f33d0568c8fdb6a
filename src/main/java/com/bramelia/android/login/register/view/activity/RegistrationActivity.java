/*
 * Same registration screen as NewUserActivity under another class name, with nothing changed.
 */
package com.bramelia.android.login.register.view.activity;

import com.bramelia.android.login.Activities.NewUserActivity;

public class RegistrationActivity extends NewUserActivity {
}
