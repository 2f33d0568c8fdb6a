// Stand-in for the Facebook SDK's FacebookSdk: initializing only keeps the application context.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
