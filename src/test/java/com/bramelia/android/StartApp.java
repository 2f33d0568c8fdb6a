package com.bramelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.reader.Activities.ReaderActivity;

import com.bramelia.android.login.Activities.LoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.Book;
import unnamed.BookOpener;
import unnamed.BookStore;

import unnamed.R;

/**
 * Starts the app as its host would (here Robolectric is the host): the stub server first, then the
 * launcher screen, and prints what the screen shows. With -Dusername=.. -Dpassword=.. it signs in and
 * prints the booklist too; with -Dopen=TITLE as well, it downloads that book from My Library and opens it in
 * the reader (the device's free space is set to 1 GB). Run: mvn test -Dtest=StartApp (the default test run skips this class).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stub server: " + Jobs.server());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("== LoginActivity shows:\n" + Jobs.texts(login.getWindow().getDecorView()));
        if (System.getProperty("username") == null) return;
        ((EditText) login.findViewById(R.id.login_edittext_username)).setText(System.getProperty("username"));
        ((EditText) login.findViewById(R.id.login_edittext_password)).setText(System.getProperty("password"));
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login.findViewById(R.id.login_button_signin).performClick();
        Intent[] next = new Intent[1];
        Jobs.until(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null && next[0].getComponent() != null);
        Activity screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        Thread.sleep(1000);
        Jobs.until(() -> true);
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:\n" + Jobs.texts(screen.getWindow().getDecorView()));
        if (System.getProperty("open") == null) return;
        BooklistActivity booklist = (BooklistActivity) screen;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
        booklist.bottomNavigation.setSelectedItemId(R.id.navigation_mylibrary);
        Jobs.until(() -> true);
        System.out.println("== My Library shows:\n" + Jobs.texts(screen.getWindow().getDecorView()));
        Book book = booklist.booklistItems.stream().filter(b -> b.getTitle().equals(System.getProperty("open"))).findFirst().get();
        new BookOpener(booklist, booklist.loginSession, null).openBook(book, null);
        Robolectric.buildService(BookDownloadService.class, shadowOf(booklist).getNextStartedService()).create().startCommand(0, 1);
        Jobs.until(() -> BookStore.getStatus(booklist, book.getId(), booklist.loginSession.userId) != 1);
        Thread.sleep(1000);
        Jobs.until(() -> true);
        new BookOpener(booklist, booklist.loginSession, null).openBook(book, null);
        Intent reader = shadowOf(booklist).getNextStartedActivity();
        // Robolectric's legacy graphics cannot decode an image URI (the reader's cover): a device can
        book.getCoverFile().delete();
        Activity page = Robolectric.buildActivity(ReaderActivity.class, reader).setup().get();
        Jobs.until(() -> ((ReaderActivity) page).viewPager != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ReaderActivity r = (ReaderActivity) page;
        System.out.println("== ReaderActivity shows (bars hidden): " + r.readerHelper.getTitle() + ", " + r.readerHelper.getSubtitle()
                + ", page " + ((TextView) r.findViewById(R.id.reader_textView_seekbar)).getText()
                + ", showing " + r.readerHelper.getPageFile(r.viewPager.getCurrentItem()).getName());
    }
}
