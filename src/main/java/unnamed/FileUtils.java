/*
 * Provides storage helpers: app-specific external directories for covers and books, recursive
 * deletion, zip extraction and stream copying.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    public static File getCoverDir(Context context) {
        return getDir(context, "covers");
    }

    public static File getBooksDir(Context context) {
        return getDir(context, "books");
    }

    private static File getDir(Context context, String name) {
        // The directory lives in the app's external files area and is created if missing.
        File dir = context.getExternalFilesDir(name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes children before the item itself, since a directory must be empty to be deleted;
     * results are not checked.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static File extract(String zipPath, String destPath) throws IOException {
        File dest = new File(destPath);
        dest.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // The zip stream reports end of data at the end of the current entry, so copy
                    // writes exactly one entry.
                    copy(zip, out);
                }
            }
        }
        return dest;
    }

    /**
     * Copies until end of stream in 8 KB chunks and leaves both streams open for the caller to
     * close.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
