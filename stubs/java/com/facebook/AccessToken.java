// Stand-in for the Facebook SDK's AccessToken: the stand-in's token is the path of the
// signed-in profile file (see LoginButton), which GraphRequest reads.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
