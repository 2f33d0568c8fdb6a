/*
 * Connects a SearchView in the reader to ReaderHelper.search. On submit it finds the first chapter
 * containing the text, converts that chapter index to a pager page with the activity's toPageIndex
 * and hands the query to the listener. When nothing matches it shows a toast instead. The activity
 * must be a ReaderActivity, and typing alone starts no search.
 */
package unnamed;

import android.app.Activity;

import androidx.appcompat.widget.SearchView;

import com.bramelia.android.reader.Activities.ReaderActivity;

public class SearchHelper {

    public interface Listener {
        void onResult(SearchQuery query);
    }

    public static void setup(final Activity activity, final SearchView searchView, final Listener listener) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                ReaderActivity reader = (ReaderActivity) activity;
                SearchQuery query = reader.readerHelper.search(text);
                if (query == null) {
                    Toaster.show("No results");
                } else {
                    query.page = reader.toPageIndex(query.page);
                    listener.onResult(query);
                }
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                return false;
            }
        });
    }
}
