package com.bramelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

/** The one helper the tests share: the stub server, and waiting as a user would. */
public final class Jobs {
    public static HttpServer server;

    /** Starts the stub server once and points the app at it (ApiClient reads api.url). */
    public static String server() throws Exception {
        if (server == null) {
            server = stubserver.StubServer.start(0);
            System.setProperty("api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php/");
            unnamed.ApiClient.baseUrl = System.getProperty("api.url");
        }
        return System.getProperty("api.url");
    }

    /** Runs the main looper until the condition holds (background work included), or fails after 10 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The texts a screen shows, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                out.append(text.getText().length() > 0 ? text.getText() : text.getHint()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
