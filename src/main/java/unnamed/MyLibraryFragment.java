/*
 * Shows the user's library as a grid of books with their download status. The grid combines the
 * activity's fetched list with imported books. It is rebuilt on creation, on resume, after a
 * successful load and on each download broadcast. Tapping a book hands it to BookOpener.
 * Long-pressing a downloading or downloaded book opens an action mode that cancels the download or
 * deletes the files.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.common.Views.CoverImageView;

import java.util.ArrayList;

public class MyLibraryFragment extends Fragment {

    /**
     * Label for each download status, indexed 0 not downloaded, 1 downloading, 2 downloaded.
     */
    public static final int[] STATUS = {R.string.booklist_status_download,
            R.string.booklist_status_downloading, R.string.booklist_status_downloaded};

    public BooklistActivity activity;
    public final ArrayList<Book> books = new ArrayList<>();
    public ArrayAdapter<Book> adapter;
    public TextView emptyView;

    /**
     * Installed on the activity so its book loader can report here. Only a successful load
     * rebuilds the grid, and an error shows its message in the empty view.
     */
    public final BooklistLoader.Callback callback = new BooklistLoader.Callback() {
        @Override
        public void onLoadStart() {
        }

        @Override
        public void onLoadFinish() {
        }

        @Override
        public void onLoaded(ArrayList<Book> items) {
            // The rebuilt list comes from the activity's booklistItems, not from the items passed
            // in.
            refresh();
        }

        @Override
        public void onError(String message) {
            emptyView.setText(message);
        }
    };

    /**
     * Rebuilds the grid on each download service broadcast, so the status labels follow progress.
     */
    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.booklist_mylibrary_fragment, container, false);
        activity = (BooklistActivity) getActivity();
        activity.callback = callback;
        Toolbar toolbar = view.findViewById(R.id.booklist_toolbar);
        toolbar.setTitle(R.string.booklist_mylibrary_title);
        activity.styleToolbar(toolbar);
        emptyView = view.findViewById(R.id.booklist_mylibrary_empty);
        GridView grid = view.findViewById(R.id.booklist_mylibrary_grid);
        // The empty view shows while no books are listed and also carries load errors.
        grid.setEmptyView(emptyView);
        adapter = new ArrayAdapter<Book>(activity, R.layout.booklist_mylibrary_item, books) {
            @Override
            public View getView(int position, View item, ViewGroup parent) {
                if (item == null) item = inflater.inflate(R.layout.booklist_mylibrary_item, parent, false);
                Book book = getItem(position);
                CoverImageView cover = item.findViewById(R.id.booklist_mylibrary_item_cover);
                cover.bindCover(book, item.findViewById(R.id.booklist_mylibrary_item_label), CoverImageView.MODE_ONE);
                ((TextView) item.findViewById(R.id.booklist_mylibrary_item_title)).setText(book.getTitle());
                ((TextView) item.findViewById(R.id.booklist_mylibrary_item_status)).setText(STATUS[getStatus(book)]);
                return item;
            }
        };
        grid.setAdapter(adapter);
        // Passes the session from the activity; the tapped cover view goes along with the book.
        grid.setOnItemClickListener((parent, item, position, id) -> new BookOpener(activity, activity.loginSession, null)
                .openBook(books.get(position), item.findViewById(R.id.booklist_mylibrary_item_cover)));
        grid.setOnItemLongClickListener((parent, item, position, id) -> {
            Book book = books.get(position);
            int status = getStatus(book);
            // Books not downloaded get no action mode; the long press is consumed either way.
            if (status != 0) activity.startSupportActionMode(new BookAction(book, status));
            return true;
        });
        refresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause. Broadcasts sent during a pause are
        // missed, and the refresh on resume catches up.
        activity.registerReceiver(downloadReceiver, new IntentFilter("com.bramelia.android.Book_Download_Service"));
        refresh();
    }

    @Override
    public void onPause() {
        activity.unregisterReceiver(downloadReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Clears the activity's callback only if it is still this one, so a newer fragment's
        // callback is not removed.
        if (activity.callback == callback) activity.callback = null;
        super.onDestroyView();
    }

    public int getStatus(Book book) {
        return BookStore.getStatus(activity, book.getId(), activity.loginSession.userId);
    }

    /**
     * Activity books come first, then imported ones; clearing first keeps repeated calls from
     * duplicating entries.
     */
    public void refresh() {
        books.clear();
        if (activity.booklistItems != null) books.addAll(activity.booklistItems);
        books.addAll(SiteloadHelper.getImportedBooks(activity));
        adapter.notifyDataSetChanged();
    }

    /**
     * Action mode for one book, whose status was captured at the long press.
     */
    public class BookAction implements ActionMode.Callback {

        public final Book book;
        public final int status;

        public BookAction(Book book, int status) {
            this.book = book;
            this.status = status;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(book.getTitle());
            // The single item cancels while downloading and deletes otherwise.
            menu.add(status == 1 ? R.string.booklist_cancel_download : R.string.booklist_delete);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu never changes after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Both branches then reset the stored status to 0, so the book shows as not
            // downloaded.
            if (status == 1) {
                BookDownloadService.cancelDownload(book.getId());
            } else {
                FileUtils.deleteRecursive(book.getFile());
                // Audio downloads are also removed from the service's downloader, and only when
                // one exists.
                if (book.isAudioBook() && BookDownloadService.downloader != null) {
                    BookDownloadService.removeDownload(book.getId());
                }
            }
            BookStore.setStatus(activity, 0, book.getId(), activity.loginSession.userId);
            mode.finish();
            refresh();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }
}
