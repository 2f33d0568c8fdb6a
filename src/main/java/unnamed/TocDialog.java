/*
 * Lists the book's table of contents, one chapter title per row in spine order. A tap opens that
 * chapter through the ReaderActivity and closes the dialog. Row positions match indexes in the
 * items list, because the titles are built from that list in the same order.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.bramelia.android.reader.Activities.ReaderActivity;

import java.util.ArrayList;

public class TocDialog extends DialogFragment {

    public static TocDialog newInstance(View anchor) {
        return new TocDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ReaderActivity activity = (ReaderActivity) getActivity();
        final ArrayList<TocItem> items = activity.readerHelper.getTocItems();
        ArrayList<String> titles = new ArrayList<>();
        for (TocItem item : items) {
            titles.add(item.title);
        }

        ListView listView = (ListView) inflater.inflate(R.layout.reader_toc_dialog, container, false);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // openTocItem receives the whole TocItem, which carries the chapter file as well
                // as its title.
                activity.openTocItem(items.get(position));
                dismiss();
            }
        });
        return listView;
    }
}
