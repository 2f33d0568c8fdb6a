// Stand-in for Firebase Authentication: only records that the user signed out.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public boolean signedOut;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public void signOut() {
        signedOut = true;
    }
}
