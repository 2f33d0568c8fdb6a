/*
 * Holds the process-wide application object, applies the user's chosen UI language to Resources,
 * creates Analytics on demand and offers a language picker. onCreate publishes the instance and
 * applies the saved locale to the application's resources. Activities call registerActivity in
 * their onCreate so their own resources get the same locale. changeLanguage stores the choice
 * under "language" in the "settings" preferences and recreates the activity so its strings reload.
 * Until a language has been chosen, applyLocale leaves the device locale in place.
 */
package com.bramelia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import unnamed.Analytics;
import unnamed.R;

public class BaseApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null before the Application has been created.
     */
    public static BaseApplication instance;
    public Activity currentActivity;
    public Analytics analytics;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applyLocale(getResources());
    }

    public void registerActivity(Activity activity) {
        applyLocale(activity.getResources());
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Analytics getAnalytics() {
        // Created on the first call and the same object is returned afterwards.
        if (analytics == null) analytics = new Analytics();
        return analytics;
    }

    public void changeLanguage(final Activity activity) {
        // Indexed by the dialog's which: item 0 ("English") gives "en" and item 1 gives "ms", so
        // both arrays must keep the same order.
        final String[] languages = {"en", "ms"};
        new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.login_language_title))
            .setItems(new String[] {"English", "Bahasa Melayu"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getPrefs().edit().putString("language", languages[which]).apply();
                    // Applied to the application's and the activity's Resources so strings loaded
                    // through either use the new locale; recreate then rebuilds the activity's
                    // views with it.
                    applyLocale(getResources());
                    applyLocale(activity.getResources());
                    activity.recreate();
                }
            })
            .show();
    }

    public SharedPreferences getPrefs() {
        return getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public void applyLocale(Resources resources) {
        String language = getPrefs().getString("language", null);
        // With no saved choice, neither the default Locale nor the configuration is touched.
        if (language == null) return;
        Locale locale = new Locale(language);
        // Also changes the JVM default locale used for formatting anywhere in the process.
        Locale.setDefault(locale);
        // Copies the current configuration so that only the locale changes.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
