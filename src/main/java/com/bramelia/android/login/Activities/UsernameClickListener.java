/*
 * Clears the username field and, 100 ms later, opens its dropdown of saved accounts through a
 * Handler bound to the thread that handled the click.
 */
package com.bramelia.android.login.Activities;

import android.os.Handler;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class UsernameClickListener implements View.OnClickListener
{
    public final AutoCompleteTextView usernameView;

    public UsernameClickListener(LoginActivity activity, AutoCompleteTextView usernameView) {
        this.usernameView = usernameView;
    }

    @Override
    public void onClick(View v) {
        usernameView.setText(null);
        new Handler().postDelayed(new ShowDropdownRunnable(this), 100);
    }
}
