/*
 * Imports a local PDF or EPUB into the app's books folder and keeps a JSON list of imported books
 * in the "siteload" shared preferences. importBook copies a PDF as one file or unpacks an EPUB
 * into a folder. It then records a Book for it and sets its status through BookStore. readBooks
 * and getImportedBooks read that list back.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SiteloadHelper {

    public static void importBook(Activity activity, String path, LoginSession session) throws Exception {
        File source = new File(path);
        // The id depends only on the path and ranges from 900000 to 999998. A hash of 123456789
        // gives 900000 + 58023 = 958023. Importing the same path again reuses the id, so its old
        // copy and list entry are replaced.
        String id = String.valueOf(900000 + Math.abs(path.hashCode() % 99999));
        File dest = new File(FileUtils.getBooksDir(activity), id);
        if (dest.exists()) FileUtils.deleteRecursive(dest);
        if (path.toLowerCase().endsWith(".pdf")) {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        } else {
            FileUtils.extract(path, dest.getAbsolutePath());
            // A folder without META-INF/container.xml is deleted and rejected before the list
            // changes, so no entry is recorded for it.
            if (!new File(dest, "META-INF/container.xml").exists()) {
                FileUtils.deleteRecursive(dest);
                throw new IOException("Not an EPUB book: " + path);
            }
        }

        String name = source.getName();
        Book book = new Book();
        book.id = id;
        // The title is the file name without its last extension, so My.Book.epub becomes My.Book.
        book.title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        book.author = "";
        book.category = "Siteload";
        ArrayList<Book> books = readBooks(activity);
        for (int i = books.size() - 1; i >= 0; i--) {
            if (books.get(i).id.equals(id)) books.remove(i);
        }
        books.add(book);
        prefs(activity).edit().putString("books", new Gson().toJson(books)).apply();
        BookStore.setStatus(activity, 2, id, session.userId);
    }

    // The imported books whose file is still on storage.
    public static ArrayList<Book> getImportedBooks(Context context) {
        ArrayList<Book> books = readBooks(context);
        // Walks backwards so that a removal does not shift the entries not yet checked.
        for (int i = books.size() - 1; i >= 0; i--) {
            if (!books.get(i).getFile().exists()) books.remove(i);
        }
        return books;
    }

    public static ArrayList<Book> readBooks(Context context) {
        ArrayList<Book> books = new Gson().fromJson(prefs(context).getString("books", "[]"),
                new TypeToken<ArrayList<Book>>() {}.getType());
        return books;
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("siteload", Context.MODE_PRIVATE);
    }
}
