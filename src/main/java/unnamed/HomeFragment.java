/*
 * Shows the store home screen: a toolbar with a scanner item and a list of store sections and book
 * categories fetched from the server. The fetched JSON fills Store. Each name becomes a clickable
 * row that asks the hosting BooklistActivity to show that section or category, and the headers are
 * bold rows.
 */
package unnamed;

import android.Manifest;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.google.gson.Gson;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

    /**
     * Mirrors the response JSON, which holds two arrays of names.
     */
    public static class Store {
        public ArrayList<String> sections, categories;
    }

    public LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.booklist_home_fragment, container, false);
        Toolbar toolbar = view.findViewById(R.id.booklist_toolbar);
        toolbar.setTitle(R.string.booklist_home_title);
        ((BooklistActivity) getActivity()).styleToolbar(toolbar);
        // The booklist opens the scanner once the camera permission (request 102) is granted
        toolbar.getMenu().add(R.string.booklist_scanner_title).setOnMenuItemClickListener(item -> {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 102);
            // Returning true marks the click as handled.
            return true;
        });
        list = view.findViewById(R.id.booklist_home_list);
        loadStore();
        return view;
    }

    public void loadStore() {
        // Posts an empty form body; the result arrives on the main thread.
        new HttpRequestTask("", (result, contentType) -> {
            // The view may be gone by the time the response arrives, so the list is left alone
            // then.
            if (getView() == null) return;
            Store store = null;
            try {
                store = new Gson().fromJson(result, Store.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clears earlier rows so a reload replaces the list rather than appending to it.
            list.removeAllViews();
            // A failed request, bad JSON or either missing array leaves a single error row.
            if (store == null || store.sections == null || store.categories == null) {
                addItem(getString(R.string.booklist_home_error), false);
                return;
            }
            BooklistActivity activity = (BooklistActivity) getActivity();
            addItem(getString(R.string.booklist_home_sections), true);
            for (String name : store.sections) {
                addItem(name, false).setOnClickListener(v -> activity.showStoreCategory(name));
            }
            addItem(getString(R.string.booklist_home_categories), true);
            for (String name : store.categories) {
                addItem(name, false).setOnClickListener(v -> activity.showBookCategory(name));
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiClient.baseUrl + "api/store/sections");
    }

    public TextView addItem(String text, boolean header) {
        // Inflating with the list as parent but unattached gives the row its layout parameters
        // before it is added.
        TextView item = (TextView) getLayoutInflater().inflate(R.layout.booklist_home_item, list, false);
        item.setText(text);
        if (header) item.setTypeface(null, Typeface.BOLD);
        list.addView(item);
        return item;
    }
}
