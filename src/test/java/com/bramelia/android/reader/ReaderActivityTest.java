/*
 * Robolectric tests of ReaderActivity against the server that Jobs.server() gives. signIn runs
 * before each test and logs in, then fetches the book list into api, session and books, which
 * intent() and open() later read. open() copies a book's zip from that server and extracts it
 * where the Book points. It then records status 2 for user "1" and starts the reader, keeping the
 * controller so a test can push a configuration change. The helpers advance the paused main
 * looper, find the fragment whose user-visible hint is set, send touches and run toolbar menu
 * items. The tests check pager items, labels, WebViews, toasts and the in-memory FirebaseFirestore
 * and analytics records.
 */
package com.bramelia.android.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.Jobs;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import unnamed.*;

/** Reading a book: the reader opened as BookOpener opens it, on books downloaded from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    Gson gson = new Gson();
    Application app = RuntimeEnvironment.getApplication();
    /**
     * api is the server's base URL, to which paths such as "api/login" and "files/<id>.zip" are
     * appended; session keeps the raw login response JSON, parsed again wherever a login key or
     * LoginSession is needed.
     */
    String api, session;
    Book[] books;
    /**
     * Set by each open() call, so after a reopen it refers to the newest activity; the spreads
     * test uses it for the landscape change.
     */
    ActivityController<ReaderActivity> controller;

    @Before
    public void signIn() throws Exception {
        api = Jobs.server();
        session = HttpRequestTask.request(api + "api/login", "username=alice&password=secret1&device_id=x", null).body;
        JsonObject s = gson.fromJson(session, JsonObject.class);
        // The book list request carries the login_key from the login response, so the two requests
        // must run in this order; user_id=1 matches the Account id that intent() sends.
        books = gson.fromJson(HttpRequestTask.request(api + "api/booklist", "user_id=1&login_key=" + s.get("login_key").getAsString(), null).body, Book[].class);
        // FirebaseFirestore.getInstance() returns one static instance, so without this, documents
        // added in earlier tests would still be in "flippings" when a test reads its first record.
        FirebaseFirestore.getInstance().collections.clear();
    }

    /**
     * Builds the Intent the reader is started with: the book and an Account with id "1", both as
     * Gson JSON under TAG_BOOK and TAG_USER. It puts no files on the device, so tests call it
     * directly for the missing-files and still-loading cases.
     */
    Intent intent(Book book) {
        Account user = new Account();
        user.id = "1";
        return new Intent(app, ReaderActivity.class).putExtra("TAG_BOOK", gson.toJson(book))
                .putExtra("TAG_USER", gson.toJson(user));
    }

    /** Puts the book on the device as the download does, then opens it and waits for its page. */
    ReaderActivity open(int index, boolean locked) throws Exception {
        Book book = books[index];
        // createTempFile has already made the empty file, which is why the copy below needs
        // REPLACE_EXISTING; without it Files.copy would throw.
        File zip = File.createTempFile("book", ".zip");
        try (InputStream in = new URL(api + "files/" + book.getId() + ".zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Unpacks into the path the Book's getFile() gives, then records status 2 for the book
        // under user "1", the same user that intent() sends.
        FileUtils.extract(zip.getPath(), book.getFile().getPath());
        BookStore.setStatus(app, 2, book.getId(), "1");
        Intent intent = intent(book);
        if (locked) { // the booklist opens it while the app is locked to its task
            BooklistActivity booklist = Robolectric.buildActivity(BooklistActivity.class, new Intent().putExtra(LoginSession.EXTRA, session)).setup().get();
            shadowOf((ActivityManager) booklist.getSystemService(Context.ACTIVITY_SERVICE)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
            // openBook runs only after the task-lock state is set, so it sees the app locked to
            // its task.
            new BookOpener(booklist, gson.fromJson(session, LoginSession.class), null).openBook(book, null);
            // In locked mode the reader starts with the Intent that BookOpener actually sent, so
            // the extras under test are BookOpener's rather than those of intent(book).
            intent = shadowOf(booklist).getNextStartedActivity();
        }
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        ReaderActivity a = controller.get();
        // Waits for viewPager to be set, then lets a second of posted main-looper work run before
        // the test looks at pages.
        Jobs.until(() -> a.viewPager != null);
        idle(1000);
        return a;
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due, which is
     * how the tests let posted or delayed work in the reader happen.
     */
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the first fragment of the given type whose user-visible hint is set, or null when
     * there is none; the spreads test relies on that null to show that the end page is absent.
     */
    static <T> T shown(ReaderActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getUserVisibleHint()) return type.cast(f);
        }
        return null;
    }

    /**
     * Sends a down and, 10 ms later, an up at x and height 200 with event time t. Callers space
     * taps by choosing t: 100 ms apart for the pair that shows the bars, 1000 ms apart for page
     * turns.
     */
    static void tap(ReaderActivity a, float x, long t) {
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 200, 0));
    }

    /**
     * Runs the toolbar item by its id as if it were picked, without opening the menu.
     */
    static void menu(ReaderActivity a, int id) {
        ((Toolbar) a.findViewById(R.id.reader_toolbar)).getMenu().performIdentifierAction(id, 0);
        idle(100);
    }

    @Test
    public void opensReflowableBookAndRestoresPage() throws Exception {
        ReaderActivity a = open(0, false);
        Toolbar toolbar = a.findViewById(R.id.reader_toolbar);
        assertEquals("The Harbour Keeper / Mira Holt", toolbar.getTitle() + " / " + toolbar.getSubtitle());
        // Four items although the label counts five pages: chapter 2's two pages share item 1 and
        // are told apart by the fragment's pageIndex.
        assertEquals(4, a.viewPager.getAdapter().getCount());
        SeekBar bar = a.findViewById(R.id.reader_seekbar);
        TextView label = a.findViewById(R.id.reader_textView_seekbar);
        assertEquals(4, bar.getMax()); // a slot per page (chapter 2 has two) and the end page
        assertTrue(shadowOf(shown(a, SinglePageFragment.class).webView).getLastLoadedUrl().endsWith("chapter1.xhtml"));
        assertEquals(View.GONE, a.loadingLayout.getVisibility());
        // The first reading record written on opening: book 101, page 1 of 5.
        Map<String, Object> record = FirebaseFirestore.getInstance().collections.get("flippings").get(0);
        assertEquals("101 1 5", record.get("book_id") + " " + record.get("page_no") + " " + record.get("total_pages"));
        // The analytics object keeps hits as maps, so the check is made on their string form.
        assertTrue(BaseApplication.getInstance().getAnalytics().hits.toString().contains("Page Changed"));
        // Item 2 is chapter 3; chapter 1 is page 1 and chapter 2 fills pages 2 and 3, so the label
        // reads page 4 of 5.
        a.viewPager.setCurrentItem(2);
        idle(100);
        assertEquals("4 / 5", label.getText().toString());
        // Letting go of the bar on chapter 2's second page opens that page
        bar.setProgress(2);
        // The listener is called by hand because no real drag happens; progress 2 is the third
        // slot, page 3.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(500);
        assertEquals("3 / 5", label.getText().toString());
        a.finish();
        // Reopening the same book returns to item 1 and page index 1, the page shown when it was
        // finished.
        a = open(0, false);
        assertEquals(1, a.viewPager.getCurrentItem());
        assertEquals(1, shown(a, SinglePageFragment.class).pageIndex);
        // A book whose files are not on the device: the reader says so and closes
        ReaderActivity missing = Robolectric.buildActivity(ReaderActivity.class, intent(books[1])).setup().get();
        Jobs.until(missing::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(ReaderActivity)"));
    }

    @Test
    public void opensPrePaginatedBookInSpreads() throws Exception {
        ReaderActivity a = open(1, false);
        // Portrait shows one page per item: three items for three pages, because this book hides
        // its end page.
        assertEquals(3, a.viewPager.getAdapter().getCount());
        assertEquals("1 / 3", ((TextView) a.findViewById(R.id.reader_textView_seekbar)).getText().toString());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(1000);
        // In landscape the pager is turned 180 degrees and pages are paired, so three pages make
        // two items, the second holding page 3 alone.
        assertEquals(180, a.viewPager.getRotation(), 0);
        assertEquals(2, a.viewPager.getAdapter().getCount());
        ViewGroup spread = (ViewGroup) shown(a, DualPageFragment.class).getView();
        assertTrue(shadowOf((WebView) spread.getChildAt(0)).getLastLoadedUrl().endsWith("page2.xhtml"));
        assertTrue(shadowOf((WebView) spread.getChildAt(1)).getLastLoadedUrl().endsWith("page1.xhtml"));
        a.viewPager.setCurrentItem(1);
        idle(100);
        // Book 102 hides its end page: the last item is its last spread
        assertNull(shown(a, LastPageFragment.class));
        assertEquals("3 / 3", ((TextView) a.findViewById(R.id.reader_textView_seekbar)).getText().toString());
        // reopened on that spread, the bar and the first reading record give its first page
        FirebaseFirestore.getInstance().collections.clear();
        // The records were emptied first, so the record read below is the one this reopen writes.
        open(1, false);
        assertEquals("3", "" + FirebaseFirestore.getInstance().collections.get("flippings").get(0).get("page_no"));
    }

    @Test
    public void tapsTurnPagesAndShowBars() throws Exception {
        ReaderActivity a = open(0, false);
        // The bars start hidden after opening.
        assertFalse(a.barController.visible);
        long t = SystemClock.uptimeMillis();
        // Two taps in the middle at x 160, 100 ms apart, show the top bar.
        tap(a, 160, t);
        tap(a, 160, t + 100);
        assertTrue(a.barController.visible);
        assertEquals(View.VISIBLE, a.findViewById(R.id.reader_layout_topBar).getVisibility());
        int[] items = new int[3];
        for (int i = 0; i < 3; i++) {
            // Each tap at x 310 comes one second after the previous one in event time, with half a
            // second of idling after it.
            tap(a, 310, t + 1000 * (i + 1));
            idle(500);
            // Packs the position as item*10 + pageIndex: 10 is item 1 page 0, 11 is its second
            // page and 20 is item 2.
            items[i] = a.viewPager.getCurrentItem() * 10 + shown(a, SinglePageFragment.class).pageIndex;
        }
        // chapter 2 has two pages: the second tap turns inside it
        assertArrayEquals(new int[] {10, 11, 20}, items);
        // After the page turns, the bars are hidden again.
        assertFalse(a.barController.visible);
        // A tap at x 10 goes back from item 2 to item 1.
        tap(a, 10, t + 5000);
        idle(500);
        assertEquals(1, a.viewPager.getCurrentItem());
    }

    @Test
    public void tocEntryOpensItsPage() throws Exception {
        ReaderActivity a = open(0, false);
        a.findViewById(R.id.reader_imageButton_toc).performClick();
        idle(100);
        // The TOC dialog's view is the ListView; its third entry is chapter 3, and clicking
        // position 2 moves the pager to item 2.
        ListView list = (ListView) shown(a, TocDialog.class).getView();
        assertEquals("Chapter 3: The Return", list.getAdapter().getItem(2));
        list.performItemClick(null, 2, 2);
        idle(500);
        assertEquals(2, a.viewPager.getCurrentItem());
    }

    @Test
    public void searchGoesToThePageWithTheWord() throws Exception {
        ReaderActivity a = open(1, false);
        // No idling is needed for the miss: the No results toast is already recorded when setQuery
        // returns.
        a.searchView.setQuery("quince", true);
        assertEquals("No results", ShadowToast.getTextOfLatestToast());
        // The hit moves book 1's pager to item 2, its third page, once the looper has idled.
        a.searchView.setQuery("lighthouse", true);
        idle(500);
        assertEquals(2, a.viewPager.getCurrentItem());
    }

    @Test
    public void largerTextIsSavedAndRebuildsPages() throws Exception {
        ReaderActivity a = open(0, false);
        WebView before = shown(a, SinglePageFragment.class).webView;
        menu(a, R.id.reader_menu_textSettings);
        shown(a, TextSettingsDialog.class).getView().findViewById(R.id.reader_button_larger).performClick();
        idle(500);
        // One step larger stores 18 under text_size and gives the rebuilt page's WebView a text
        // zoom of 112.
        assertEquals(18, ReaderHelper.prefs(a).getInt("text_size", 0));
        assertEquals(5, ((SeekBar) a.findViewById(R.id.reader_seekbar)).getMax()); // chapter 2 now takes three pages
        WebView after = shown(a, SinglePageFragment.class).webView;
        // The pages were rebuilt, so the visible fragment holds a new WebView rather than the one
        // seen before.
        assertNotSame(before, after);
        assertEquals(112, after.getSettings().getTextZoom());
    }

    @Test
    public void speaksTheCurrentPage() throws Exception {
        ReaderActivity a = open(0, false);
        menu(a, R.id.reader_tts);
        // onInit(0) reports TextToSpeech.SUCCESS; with no language made available in the shadow,
        // the reader shows the toast and speaks nothing.
        shadowOf(a.tts).getOnInitListener().onInit(0);
        assertEquals("Language not supported", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a.tts).getLastSpokenText());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Once Locale.US is available, a second successful init speaks text starting with chapter
        // 1's title.
        shadowOf(a.tts).getOnInitListener().onInit(0);
        assertTrue(shadowOf(a.tts).getLastSpokenText().startsWith("Chapter 1: The Fog"));
    }

    @Test
    public void lockdownBackAndGuide() throws Exception {
        ReaderActivity a = open(0, true);
        // Opened through the locked booklist, the reader shows the guide tooltip.
        assertTrue(a.guideTooltip.showing);
        // Losing window focus gives four ACTION_CLOSE_SYSTEM_DIALOGS broadcasts within 600 ms.
        a.onWindowFocusChanged(false);
        idle(600);
        assertEquals(4, shadowOf(app).getBroadcastIntents().stream().filter(i -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction())).count());
        // Back doesn't finish at once: 300 ms later the loading layout is visible at translation 0
        // and the activity is still open, and after another 200 ms it is finishing.
        a.onBackPressed();
        idle(300);
        assertEquals(View.VISIBLE, a.loadingLayout.getVisibility());
        assertEquals(0, a.loadingLayout.getTranslationX(), 0);
        assertFalse(a.isFinishing());
        idle(200);
        assertTrue(a.isFinishing());
        // Opened without the lock, the reader makes no guide tooltip.
        assertNull(open(0, false).guideTooltip);
        // back while the book is still loading leaves the reader
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Tasks given to AsyncTask from here on are dropped, so any work the reader runs through
        // AsyncTask never completes; back still finishes the reader within 400 ms.
        ReaderActivity loading = Robolectric.buildActivity(ReaderActivity.class, intent(books[0])).setup().get();
        loading.onBackPressed();
        idle(400);
        assertTrue(loading.isFinishing());
    }
}
