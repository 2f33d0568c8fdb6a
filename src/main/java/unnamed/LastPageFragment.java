/*
 * Shows the end page with the book's title taken from the hosting ReaderActivity.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bramelia.android.reader.Activities.ReaderActivity;

public class LastPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReaderActivity activity = (ReaderActivity) getActivity();
        View view = inflater.inflate(R.layout.reader_last_page, container, false);
        ((TextView) view.findViewById(R.id.reader_textView_endTitle)).setText(activity.book.getTitle());
        // For right-to-left books the page is turned 180 degrees so it reads upright inside the
        // turned pager; without a helper it is left as is.
        if (activity.readerHelper != null && activity.readerHelper.isRightToLeft()) view.setRotation(180);
        return view;
    }
}
