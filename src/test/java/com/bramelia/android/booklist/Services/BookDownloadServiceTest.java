/*
 * Drives BookDownloadService on the test thread. setUp signs in as alice, saves the session,
 * fetches her booklist and clears the service's static cancel set and current book id, which would
 * otherwise carry over between tests. open starts the service the way a tap does, through
 * BookOpener, and stops its worker looper so each test calls onHandleIntent and the inner steps
 * itself. Results are read back as the book's status for user "1", its notification and the latest
 * toast.
 */
package com.bramelia.android.booklist.Services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.bramelia.android.Jobs;
import com.bramelia.android.audio.Model.AudioBooks;
import com.bramelia.android.login.Activities.LoginActivity;
import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class BookDownloadServiceTest {
    Application app;
    String api;
    LoginSession session;
    Gson gson = new Gson();
    Book book;
    Book[] books;
    Intent intent;
    BookDownloadService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = Jobs.server();
        // 1 << 20 registers 1048576 free blocks for external storage; space(0) in
        // errorsResetTheStatus leaves none.
        space(1 << 20);
        session = gson.fromJson(post("api/login", "username=alice&password=secret1&device_id=x"), LoginSession.class);
        session.save(app);
        books = gson.fromJson(post("api/booklist", "user_id=1&login_key=" + session.loginKey), Book[].class);
        BookDownloadService.cancelledBookIds.clear();
        BookDownloadService.currentBookId = null;
    }

    void space(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    String post(String call, String data) {
        return HttpRequestTask.request(api + call, data, null).body;
    }

    /** The booklist's book, opened as a user taps it: BookOpener starts the service, which is then driven. */
    void open(String id) {
        // findFirst().get() throws NoSuchElementException for an id missing from the booklist.
        book = Arrays.stream(books).filter(b -> b.getId().equals(id)).findFirst().get();
        new BookOpener(Robolectric.buildActivity(Activity.class).get(), session, null).openBook(book, null);
        // The intent BookOpener started is the one both the service start and the later
        // onHandleIntent calls receive.
        intent = shadowOf(app).getNextStartedService();
        ServiceController<BookDownloadService> c = Robolectric.buildService(BookDownloadService.class, intent).create();
        // the test thread is the worker: the service's own worker thread is stopped
        ((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).quit();
        service = c.startCommand(0, 1).get();
    }

    int status() {
        return BookStore.getStatus(app, book.getId(), "1");
    }

    Notification n() {
        // Notifications are looked up by the book id parsed as an int, so this only works for
        // numeric ids such as "101".
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Integer.parseInt(book.getId()));
    }

    String note() {
        return n() == null ? null : n().extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void downloadsAndExtractsABook() {
        open("101");
        // Right after the start the status is 1 and the notification shows indeterminate progress;
        // after onHandleIntent it is 2 and the archive is extracted.
        assertEquals(1, status());
        assertEquals(app.getString(R.string.common_downloading), note());
        assertTrue(n().extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        service.onHandleIntent(intent);
        assertEquals(2, status());
        assertTrue(new File(book.getFile(), "META-INF/container.xml").isFile());
        String key = HttpRequestTask.request(api + "api/getbookc", "book_id=101&login_key=" + session.loginKey, "Book-Key").header;
        // The Book-Key header the server returns for book 101 must be stored under the preference
        // key "1101".
        assertEquals(key, BookStore.prefs(app).getString("1101", null));
        assertEquals(app.getString(R.string.booklist_download_ready), note());
        // Tapping the ready notification opens LoginActivity with the book and request code 0 as
        // TAG_BOOK, which LoginActivityTest shows being passed on to BooklistActivity.
        Intent tap = shadowOf(n().contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        BookDownloadService.BookClickData data = gson.fromJson(tap.getStringExtra("TAG_BOOK"), BookDownloadService.BookClickData.class);
        assertEquals("101", data.book.getId());
        assertEquals(0, data.requestCode);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.bramelia.android.Book_Download_Service".equals(i.getAction())));
    }

    @Test
    public void errorsResetTheStatus() throws Exception {
        String key = session.loginKey;
        // The server is expected to refuse this key, so the link request fails; the toast, the
        // unable note, status 0 and the removal of the leftover file all follow from that error.
        session.loginKey = "refused";
        open("101");
        book.getFile().createNewFile(); // left by an earlier attempt
        service.onHandleIntent(intent);
        Jobs.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Book id"));
        assertEquals(app.getString(R.string.booklist_download_unable), note());
        assertEquals(0, status());
        assertFalse(book.getFile().exists());

        session.loginKey = key;
        // With no free blocks the download ends on the space check and the status is reset.
        space(0);
        open("102");
        service.onHandleIntent(intent);
        Jobs.until(() -> "Not enough space".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, status());

        post("api/logout", "login_key=" + key); // the server now answers SESSION_EXPIRED as the link
        open("101");
        service.onHandleIntent(intent);
        // An expired session ends the download by starting LoginActivity and clearing the saved
        // session.
        Jobs.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(LoginSession.load(app));
    }

    @Test
    public void cancels() throws Exception {
        open("102");
        BookDownloadService.cancelDownload("102"); // while queued
        // A book cancelled while queued is skipped: status 0 and no notification.
        service.onHandleIntent(intent);
        assertEquals(0, status());
        assertNull(note());

        // currentBookId is set by hand to mark 102 as the running download before each direct
        // call.
        BookDownloadService.currentBookId = "102";
        BookDownloadService.cancelDownload("102"); // while running: no chunk is read
        service.downloadFromUrl(api + "files/102.zip", null);
        assertEquals(0, status());
        assertFalse(book.getFile().exists());
        assertNull(note());

        open("102");
        // The book and current id are set by hand before requestDownloadLink is called directly.
        service.book = book;
        BookDownloadService.currentBookId = "102";
        BookDownloadService.cancelDownload("102"); // while its link is asked for
        service.requestDownloadLink();
        assertEquals(0, status());
        assertNull(note());

        BookDownloadService.downloader.insertAll(Arrays.asList(new AudioBooks("103", "a", "b", "c", 0, 0, null, 0)));
        // removeDownload for 103 must free the id, so canInsert accepts it again.
        BookDownloadService.removeDownload("103");
        assertTrue(BookDownloadService.downloader.canInsert("103"));
    }

    @Test
    public void storesAnAudioBooksSections() throws Exception {
        open("103");
        // Book 103 is an audio book: its file stays unextracted while two sections are stored in
        // the audio_books table.
        service.onHandleIntent(intent);
        service.requestBookFile("alice", "103", "refused", "", book.getFile()); // an error status stores nothing
        assertEquals(2, status());
        assertTrue(book.getFile().isFile()); // not extracted
        SQLiteDatabase db = BookDownloadService.downloader.helper.getReadableDatabase();
        Jobs.until(() -> DatabaseUtils.queryNumEntries(db, "audio_books") == 2);
        // replace strips the server's base URL from each remote path so the expected text does not
        // depend on the server's address; group_concat joins the rows with commas.
        assertEquals("Section 1 audio/103/01-arrival.wav,Section 2 audio/103/02-the-reef.wav", DatabaseUtils.stringForQuery(db,
                "SELECT group_concat(title || ' ' || replace(remote_path, ?, '')) FROM audio_books WHERE book_id = ?", new String[]{api, "103"}));
    }
}
