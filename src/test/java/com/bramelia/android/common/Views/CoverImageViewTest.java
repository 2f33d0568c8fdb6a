/*
 * Checks CoverImageView.bindCover against the test server: a cover not yet on disk is fetched
 * while the label reads "loading", a cover already saved is shown with no load task, and for book
 * 999 the load ends with the label left visible, showing the book's title and author.
 */
package com.bramelia.android.common.Views;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.bramelia.android.Jobs;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Book;
import unnamed.R;

@RunWith(RobolectricTestRunner.class)
public class CoverImageViewTest {

    @Test
    public void showsTheCoverOrDownloadsIt() throws Exception {
        String api = Jobs.server();
        CoverImageView view = new CoverImageView(RuntimeEnvironment.getApplication());
        TextView label = new TextView(view.getContext());
        Book book = new Book();
        book.id = "101";
        book.title = "The Harbour Keeper";
        book.author = "Mira Holt";
        book.cover = api + "covers/101.png";

        view.bindCover(book, label, CoverImageView.MODE_ONE);
        assertEquals(view.getContext().getString(R.string.common_loading), label.getText().toString());
        // The label hides once the download finishes, and the cover file must then hold data.
        Jobs.until(() -> label.getVisibility() == View.GONE);
        assertTrue(book.getCoverFile().length() > 0);

        // the file is there now: shown with no download
        view.bindCover(book, label, CoverImageView.MODE_TWO);
        assertNull(view.loadTask);
        assertEquals(View.GONE, label.getVisibility());

        book.id = "999";
        book.cover = api + "covers/999.png";
        view.bindCover(book, label, CoverImageView.MODE_ONE);
        Jobs.until(() -> view.loadTask == null);
        // The fallback label is title, blank line, "by", blank line, author.
        assertEquals("The Harbour Keeper\n\nby\n\nMira Holt", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
    }
}
