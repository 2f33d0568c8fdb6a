// Stand-in for the Facebook SDK's LoginManager: the stand-in keeps no signed-in token, so logging out has nothing to forget.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
