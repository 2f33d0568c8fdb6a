/*
 * Stores audio book rows in the audio_books table of audiobooks.db through an SQLiteOpenHelper.
 * canInsert reports whether a book_id has no rows yet, insertAll writes a list in one transaction,
 * and delete removes every row of a book_id.
 */
package unnamed;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bramelia.android.audio.Model.AudioBooks;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class AudioBookRepository {

    public final Helper helper;

    public AudioBookRepository(Application application, String username, String bookId, String loginKey, String signature) {
        // The helper opens or creates the database only on the first get*Database call.
        helper = new Helper(application);
    }

    public void delete(String bookId) {
        // book_id is not unique, so this removes all rows with that id.
        helper.getWritableDatabase().delete("audio_books", "book_id = ?", new String[]{bookId});
    }

    public boolean canInsert(String bookId) throws ExecutionException, InterruptedException {
        // True only when no row has this book_id, for example a count of 0.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "audio_books", "book_id = ?", new String[]{bookId}) == 0;
    }

    public void insertAll(List<AudioBooks> books) throws ExecutionException, InterruptedException {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Commits all rows together; db.insert returns -1 on a failed row instead of throwing, so
        // the other rows are still committed.
        db.beginTransaction();
        try {
            for (AudioBooks book : books) {
                ContentValues values = new ContentValues();
                values.put("book_id", book.bookId);
                values.put("title", book.title);
                values.put("remote_path", book.remotePath);
                values.put("path", book.path);
                values.put("progress", book.progress);
                values.put("duration", book.duration);
                values.put("local_path", book.localPath);
                values.put("downloaded", book.downloaded);
                db.insert("audio_books", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static class Helper extends SQLiteOpenHelper {

        public Helper(Context context) {
            // Version 1; changing the schema needs a higher version number and matching steps in
            // onUpgrade.
            super(context, "audiobooks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is assigned automatically, and the same book_id may appear in several rows.
            db.execSQL("CREATE TABLE audio_books (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT, title TEXT,"
                    + " remote_path TEXT, path TEXT, progress INTEGER, duration INTEGER, local_path TEXT, downloaded INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
