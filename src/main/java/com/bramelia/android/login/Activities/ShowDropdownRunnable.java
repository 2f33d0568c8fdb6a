/*
 * Opens the autocomplete dropdown of the username field held by the listener that posted it.
 */
package com.bramelia.android.login.Activities;

public class ShowDropdownRunnable implements Runnable
{
    public final UsernameClickListener owner;

    public ShowDropdownRunnable(UsernameClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.usernameView.showDropDown();
    }
}
