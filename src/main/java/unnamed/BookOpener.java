/*
 * Decides what opening a book does from its stored download status for the current user. A
 * downloaded text book opens in the reader, a downloaded audio book only shows a notice, and a
 * book not yet downloaded starts the download service.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Toast;

import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.google.gson.Gson;

public class BookOpener {

    public final Activity activity;
    public final LoginSession session;

    public BookOpener(Activity activity, LoginSession session, Object unused) {
        this.activity = activity;
        this.session = session;
    }

    public void openBook(Book book, ImageView cover) {
        Gson gson = new Gson();
        // Status is read per user and book from BookStore: 0 is not downloaded and 2 is
        // downloaded. Any other value, such as 1 while downloading, matches no branch and does
        // nothing.
        int status = BookStore.getStatus(activity, book.getId(), session.userId);
        if (status == 2 && !book.isAudioBook()) {
            Account user = new Account();
            user.id = session.userId;
            user.username = session.username;
            Intent intent = new Intent(activity, ReaderActivity.class);
            intent.putExtra("TAG_BOOK", gson.toJson(book));
            intent.putExtra("TAG_USER", gson.toJson(user));
            // True only when the host is a BooklistActivity with lock task mode active; any other
            // host passes false.
            intent.putExtra("TAG_LOCKDOWN", activity instanceof BooklistActivity && ((BooklistActivity) activity).isLockTaskActive());
            activity.startActivity(intent);
        } else if (status == 2) {
            Toast.makeText(activity, R.string.booklist_audio_downloaded, Toast.LENGTH_SHORT).show();
        } else if (status == 0) {
            Intent intent = new Intent(activity, BookDownloadService.class);
            intent.putExtra(LoginSession.EXTRA, gson.toJson(session));
            intent.putExtra("TAG_BOOK", gson.toJson(book));
            activity.startService(intent);
        }
    }
}
