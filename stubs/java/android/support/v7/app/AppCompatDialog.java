package android.support.v7.app;

import android.content.Context;

/**
 * ratingdialog 1.0.8 is compiled against the pre-AndroidX support library (Gradle's Jetifier would rewrite it).
 * These three bridge classes send its calls to AndroidX instead.
 */
public class AppCompatDialog extends androidx.appcompat.app.AppCompatDialog {
    public AppCompatDialog(Context context) {
        super(context);
    }

    public AppCompatDialog(Context context, int theme) {
        super(context, theme);
    }
}
