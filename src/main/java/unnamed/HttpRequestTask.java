/*
 * Sends a form-encoded POST and returns the body text together with one response header. As a task
 * it posts its data to the first URL in the background and keeps the Content-Type header in a
 * field. It then gives body and header to the callback on the main thread. request can also be
 * called directly.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequestTask extends AsyncTask<String, Void, String> {

    public interface Callback {
        void onResult(String result, String contentType);
    }

    public static class Result {
        public String body;
        public String header;
    }

    public final String data;
    public final Callback callback;
    /**
     * Written in the background step and read in onPostExecute, which the task framework runs
     * after it.
     */
    public String contentType;

    public HttpRequestTask(String data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        Result result = request(urls[0], data, "Content-Type");
        contentType = result.header;
        return result.body;
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onResult(result, contentType);
    }

    public static Result request(String url, String data, String headerName) {
        Result result = new Result();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                // Null data is sent as an empty body.
                out.write((data == null ? "" : data).getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            if (headerName != null) {
                result.header = conn.getHeaderField(headerName);
            }
            // The body is read only for 2xx codes; any other status leaves it null while the
            // header is still kept.
            if (code / 100 == 2) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    FileUtils.copy(in, body);
                }
                result.body = body.toString("UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.body = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
