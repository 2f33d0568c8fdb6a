/*
 * Downloads and stores book cover images in the covers directory, each named by book id. The task
 * streams the first URL into a temporary file, renames it into place, and gives the callback
 * either null or an error text on the main thread. Two static helpers fetch a bitmap straight into
 * memory and write one out as PNG.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CoverDownloadTask extends AsyncTask<String, Void, String> {

    public final Context context;
    public final String id;
    public final Downloader.Callback callback;

    public CoverDownloadTask(Context context, String id, Downloader.Callback callback) {
        this.context = context;
        this.id = id;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        File file = new File(FileUtils.getCoverDir(context), id);
        // Writing to a .tmp file first means a failed download never leaves a partial cover under
        // the final name.
        File temp = new File(file.getPath() + ".tmp");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Any status outside 200–299 fails; for 404, 404 / 100 is 4.
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                FileUtils.copy(in, out);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot save " + file);
            }
            return null;
        } catch (Exception e) {
            // Removes any partial temporary file; the returned text becomes the failure reason.
            temp.delete();
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String reason) {
        callback.onFinished(reason, id);
    }

    public static Bitmap downloadBitmap(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // Returns null when the stream cannot be decoded or any error occurs.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String id) {
        if (bitmap == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(FileUtils.getCoverDir(context), id))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
