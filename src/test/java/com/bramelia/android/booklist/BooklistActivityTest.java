/*
 * Robolectric tests that drive BooklistActivity against the server whose base URL Jobs.server()
 * returns. signIn logs in as alice before each test and keeps the raw response body. start puts
 * that body into the LoginSession.EXTRA extra, tests chain their own extras onto it, and open
 * builds and resumes the activity from it. The helpers then check the fragment tagged
 * "current_fragment", the store WebView's last URL, the services and activities the app started,
 * dialogs and toasts. Every helper reads the api, app and session fields, so it can only run after
 * signIn.
 */
package com.bramelia.android.booklist;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.*;
import android.content.Context;
import android.content.Intent;
import android.hardware.*;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramelia.android.Jobs;
import com.bramelia.android.booklist.Activties.*;
import com.bramelia.android.booklist.Services.*;
import com.bramelia.android.login.Activities.LoginActivity;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.time.Duration;
import java.util.ArrayList;

import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class BooklistActivityTest {
    /**
     * api is joined to paths by plain concatenation, as in api + "api/login", so paths here start
     * without a slash; session is the login body as received, the same string every opened
     * activity gets.
     */
    String api, session;
    Application app;

    @Before
    public void signIn() throws Exception {
        api = Jobs.server();
        app = RuntimeEnvironment.getApplication();
        // Storage and fine location are granted for every test; backPermissionsAndShake drives the
        // denied paths by calling onRequestPermissionsResult directly.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        session = HttpRequestTask.request(api + "api/login", "username=alice&password=secret1&device_id=x", null).body;
    }

    Intent start() {
        return new Intent(app, BooklistActivity.class).putExtra(LoginSession.EXTRA, session);
    }

    BooklistActivity open(Intent intent) {
        return Robolectric.buildActivity(BooklistActivity.class, intent).setup().get();
    }

    static Fragment shown(BooklistActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("current_fragment");
    }

    static void until(BooklistActivity a, String text) throws Exception {
        // Expected texts here span several views joined by newlines, such as "Evening
        // Tides\nDownload", so they must match the order in which Jobs.texts reports the decor
        // view's labels.
        Jobs.until(() -> Jobs.texts(a.getWindow().getDecorView()).contains(text));
    }

    void store(BooklistActivity a, String query) throws Exception {
        // The WebView is checked for null too, since its URL can only be read once it exists; pass
        // an empty query for the plain store page.
        Jobs.until(() -> shown(a) instanceof BooklistPages && ((BooklistPages) shown(a)).webView != null);
        assertEquals(api + "store" + query, shadowOf(((BooklistPages) shown(a)).webView).getLastLoadedUrl());
    }

    static void tap(BooklistActivity a, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        until(a, text);
        // FIND_VIEWS_WITH_TEXT matches case-insensitively on contained text, so when several views
        // hold the text the first one found is clicked.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static String dialog() {
        // Reads the latest dialog of the whole process, not of one activity; with none shown,
        // getWindow is called on null and the test fails with a NullPointerException.
        return Jobs.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    String started(Intent i) {
        return i.getComponent().getShortClassName() + " " + i.getStringExtra("TAG_BOOK");
    }

    void downloads(String title) {
        // getNextStartedService removes the intent it returns, so consecutive calls check the
        // service starts in the order they happened.
        String s = started(shadowOf(app).getNextStartedService());
        assertTrue(s, s.startsWith(".booklist.Services.BookDownloadService {\"id\"") && s.contains(title));
    }

    @Test
    public void opensWithTheUsersBooks() throws Exception {
        var a = open(start());
        assertEquals("1", LoginSession.prefs(a).getString("user_id", null));
        assertTrue(shown(a) instanceof HomeFragment);
        Jobs.until(() -> a.booklistItems != null);
        assertEquals(3, a.booklistItems.size());
        a.bottomNavigation.setSelectedItemId(R.id.navigation_mylibrary);
        Jobs.until(() -> a.callback != null);
        var f = (MyLibraryFragment) shown(a);
        // Emptying the fragment's list before refresh means that reaching three books again proves
        // the loader refilled it.
        f.books.clear();
        a.booklistLoader.refresh();
        Jobs.until(() -> f.books.size() == 3);
        assertNull(ShadowDialog.getLatestDialog());
        // With the first open above, i running from 2 to 7 makes seven opens in all; no rating
        // dialog showed after the first, and a RatingDialog must be the latest dialog after the
        // seventh.
        for (int i = 2; i <= 7; i++) open(start());
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.codemybrainsout.ratingdialog.RatingDialog);
    }

    @Test
    public void bottomNavigation() throws Exception {
        var a = open(start());
        tap(a, "Popular");
        store(a, "?section=Popular");
        a.bottomNavigation.setSelectedItemId(R.id.navigation_home);
        tap(a, "Science");
        store(a, "?category=Science");
        a.bottomNavigation.setSelectedItemId(R.id.navigation_store);
        store(a, "");
        a.bottomNavigation.setSelectedItemId(R.id.navigation_profile);
        until(a, "Alice Reed\nalice\nalice@example.com\nBooks: 3");
        a.bottomNavigation.setSelectedItemId(R.id.navigation_mylibrary);
        until(a, "Evening Tides\nDownload");
        Jobs.until(() -> new File(FileUtils.getCoverDir(a), "102").exists());
        GridView grid = a.findViewById(R.id.booklist_mylibrary_grid);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        downloads("Evening Tides");
        // Arguments are context, status, book id and user id "1"; 2 is the status
        // BookDownloadServiceTest sees after a finished download and 1 the one it sees while a
        // download runs.
        BookStore.setStatus(a, 2, "101", "1");
        BookStore.setStatus(a, 1, "102", "1");
        var file = a.booklistItems.get(0).getFile();
        file.mkdirs();
        for (int i = 0; i < 2; i++) {
            // Each pass long-clicks item i to open the action mode and runs its menu item with id
            // 0, which must reset the status of booklistItems.get(i) to 0.
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, 0);
            assertTrue(a.actionMode.getMenu().performIdentifierAction(0, 0));
            assertEquals(0, BookStore.getStatus(a, a.booklistItems.get(i).getId(), "1"));
        }
        assertFalse(file.exists());
    }

    @Test
    public void siteloadTags() throws Exception {
        File epub = File.createTempFile("Tidebook", ".epub"), broken = File.createTempFile("bad", ".epub");
        // The server's files/101.zip is copied into a file ending in ".epub", which is then handed
        // to the activity as a local path.
        Files.copy(new java.net.URL(api + "files/101.zip").openStream(), epub.toPath(), StandardCopyOption.REPLACE_EXISTING);
        var a = open(start().putExtra("SITELOAD_TAG", epub.getPath()));
        assertEquals("Book has been successfully added to My Library.", ShadowToast.getTextOfLatestToast());
        a.bottomNavigation.setSelectedItemId(R.id.navigation_mylibrary);
        // The library label is the temp file's name without ".epub", so it includes the random
        // digits createTempFile added.
        until(a, epub.getName().replace(".epub", "\nDownloaded"));
        // Seven bytes that the activity must fail to add, reported through the corrupted-book
        // toast.
        Files.write(broken.toPath(), new byte[]{80, 75, 3, 4, 9, 9, 9});
        open(start().putExtra("SITELOAD_TAG", broken.getPath()));
        assertEquals("Failed to add book. Book might be corrupted.", ShadowToast.getTextOfLatestToast());
        assertTrue(open(start().putExtra("SITELOAD_TAG", "subscribe")).subscribed);
        // The tag "/Evening Tides" must end with pendingSiteload back at null and a download of
        // that book started.
        var b = open(start().putExtra("SITELOAD_TAG", "/Evening Tides"));
        Jobs.until(() -> b.pendingSiteload == null);
        downloads("Evening Tides");
    }

    @Test
    public void redirectBookAndBeaconExtras() throws Exception {
        store(open(start().putExtra("redirect_type", "search").putExtra("redirect_to", "Tides")), "?search=Tides");
        var book = new Gson().fromJson("{\"id\":\"101\"}", Book.class);
        var click = new Gson().toJson(new BookDownloadService.BookClickData(book, 0));
        open(start().putExtra("TAG_BOOK", click));
        // First the extra starts a download of book 101; once status 2 is stored for it, the same
        // extra opens ReaderActivity instead.
        downloads("\"101\"");
        BookStore.setStatus(app, 2, "101", "1");
        var a = open(start().putExtra("TAG_BOOK", click));
        assertTrue(started(shadowOf(a).getNextStartedActivity()).startsWith(".reader.Activities.ReaderActivity {\"id\":\"101\""));
        open(start().putExtra("BEACON_TAG_STATE", true));
        // This test does not declare FEATURE_BLUETOOTH_LE, unlike beaconsAndTheFreeEbookZone, and
        // the beacon extra must then show the not-supported message.
        assertTrue(dialog(), dialog().contains(app.getString(R.string.common_notsupported)));
    }

    @Test
    public void beaconsAndTheFreeEbookZone() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The controller is kept so appname can be set between create and start; the extra pause
        // and resume check that resuming again still leaves a single registration of
        // beaconReceiver.
        var c = Robolectric.buildActivity(BooklistActivity.class, start()).create();
        var a = c.get();
        a.appname = "kpm";
        c.start().resume().pause().resume();
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver == a.beaconReceiver).count());
        a.bottomNavigation.setSelectedItemId(R.id.navigation_profile);
        Jobs.until(() -> a.beaconSwitch != null);
        a.beaconSwitch.performClick();
        var service = Robolectric.buildService(BeaconService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // one advertising structure: length 13, type 9 (complete local name), the beacon's name
        var beacon = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes("\r\telib.example".getBytes()), -50, 0);
        // Every callback registered on the service's scanner receives the result with callback
        // type 1, after which lock task mode must start on the activity.
        shadowOf(service.scanner).getScanCallbacks().forEach(scan -> scan.onScanResult(1, beacon));
        Jobs.until(() -> a.isLockTaskActive());
        var notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(BeaconService.BROADCAST, 0);
        var s = new Gson().fromJson(session, LoginSession.class);
        s.save(app); // the sign-in's stored session: the launcher goes straight on to the booklist
        var login = Robolectric.buildActivity(LoginActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        var booklist = open(shadowOf(login).getNextStartedActivity());
        var b = Robolectric.buildActivity(BeaconActivity.class, shadowOf(booklist).getNextStartedActivity()).setup().get();
        b.openButton.performClick();
        var e = Robolectric.buildActivity(ElibActivity.class, shadowOf(b).getNextStartedActivity()).setup().get();
        var w = shadowOf(e.webView);
        String t = w.getLastLoadedUrl().split("/")[6];
        assertEquals("https://elib.example/loginapi/mobile/" + s.loginKey + "/" + t + "/" + SignatureHelper.sign(t + s.secret), w.getLastLoadedUrl());
        // Two history entries are pushed, then refresh, back and forward are tapped once each; the
        // three invocation counts concatenated must read "111".
        w.pushEntryToHistory("a");
        w.pushEntryToHistory("b");
        for (int id : new int[]{R.id.booklist_store_menu_refresh, R.id.booklist_store_menu_back, R.id.booklist_store_menu_forward})
            e.toolbar.getMenu().performIdentifierAction(id, 0);
        assertEquals("111", "" + w.getReloadInvocations() + w.getGoBackInvocations() + w.getGoForwardInvocations());
        // a link that opens a new window loads in the zone
        var window = e.webView.new WebViewTransport();
        w.getWebChromeClient().onCreateWindow(e.webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, window));
        shadowOf(window.getWebView()).getWebViewClient().shouldOverrideUrlLoading(window.getWebView(), "https://elib.example/b");
        assertEquals("https://elib.example/b", w.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(a.isLockTaskActive());
        b.beaconSwitch.performClick();
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void scannerHandsTheQrCodeBack() throws Exception {
        var a = open(start());
        Menu menu = ((Toolbar) a.findViewById(R.id.booklist_toolbar)).getMenu();
        // The first toolbar item asks for the camera with request code 102; 0 below is
        // PERMISSION_GRANTED, after which ScannerActivity is started.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(102, new String[]{CAMERA}, new int[]{0});
        var s = Robolectric.buildActivity(ScannerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        var m = new QRCodeWriter().encode("/Evening Tides", BarcodeFormat.QR_CODE, 200, 200);
        // The array holds 60000 bytes, 1.5 times the 200 by 200 pixel count; only the first 40000,
        // one per pixel in row order, are filled below, and the all-zero frame must not be
        // accepted.
        byte[] frame = new byte[200 * 300];
        assertFalse(s.onFrame(frame, 200, 200));
        // i % 200 is the column and i / 200 the row, so i = 201 reads module (1, 1); set modules
        // become 0 and the rest 255.
        for (int i = 0; i < 200 * 200; i++) frame[i] = (byte) (m.get(i % 200, i / 200) ? 0 : 255);
        assertTrue(s.onFrame(frame, 200, 200));
        var back = shadowOf(s).getNextStartedActivity();
        assertEquals(".booklist.Activties.BooklistActivity null", started(back));
        assertEquals("/Evening Tides", back.getStringExtra("SITELOAD_TAG"));
        assertEquals(new Gson().toJson(a.loginSession), back.getStringExtra(LoginSession.EXTRA));
    }

    @Test
    public void backPermissionsAndShake() throws Exception {
        var sm = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        var acc = ShadowSensor.newInstance(1);
        shadowOf(sm).addSensor(acc);
        var a = open(start());
        // -1 is PERMISSION_DENIED; request codes 101, 102 and 103 go with storage, camera and
        // location here, and each must show its own dialog text.
        a.onRequestPermissionsResult(101, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals("Storage permission not granted\n Please allow it in Settings.\nSettings\n", dialog());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        a.onRequestPermissionsResult(102, new String[]{CAMERA}, new int[]{-1});
        assertEquals("Sorry\nCamera permission not granted\nOK\n", dialog());
        a.onRequestPermissionsResult(103, new String[]{ACCESS_FINE_LOCATION}, new int[]{-1});
        assertTrue(dialog(), dialog().startsWith("Location permission not granted\nBramelia needs location"));
        var shakes = new ArrayList<Integer>();
        // The activity's own listener is kept and still called, so recording the counts leaves
        // what a shake does unchanged.
        var brand = a.motionListener.listener;
        a.motionListener.setListener(n -> { shakes.add(n); brand.onShake(n); });
        // Three x-axis readings of 40, 9 and 40 must bring exactly two onShake calls, with counts
        // 1 and 2.
        for (float g : new float[]{40, 9, 40})
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{g, 0, 0}).build());
        assertEquals("[1, 2]", shakes.toString());
        a.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // A press 1.1 seconds after the first must not finish the activity, while the press right
        // after it must.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
