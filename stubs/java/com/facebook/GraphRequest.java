// Stand-in for the Facebook SDK's GraphRequest: a "me" request reads the JSON profile file that the
// access token names on a background thread and hands it (null on error) to the callback on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.util.Scanner;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject json, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    public Bundle parameters = new Bundle();

    public GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject json = null;
            try (Scanner scanner = new Scanner(new File(accessToken.getToken()), "UTF-8")) {
                json = new JSONObject(scanner.useDelimiter("\\A").next());
            } catch (Exception e) {
                Log.w("GraphRequest", "cannot read the profile", e);
            }
            final JSONObject result = json;
            handler.post(() -> callback.onCompleted(result, new GraphResponse()));
        }).start();
    }
}
