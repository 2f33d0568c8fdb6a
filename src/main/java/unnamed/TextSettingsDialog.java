/*
 * Lets the reader step the text size up or down by 2. Each change is saved through ReaderHelper,
 * and the ReaderActivity then rebuilds its pages at the new size. The current size is read from
 * ReaderHelper on every click, so the label and the activity stay in step.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bramelia.android.reader.Activities.ReaderActivity;

public class TextSettingsDialog extends DialogFragment {

    public static TextSettingsDialog newInstance(View anchor) {
        return new TextSettingsDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ReaderActivity activity = (ReaderActivity) getActivity();
        View view = inflater.inflate(R.layout.reader_text_settings, container, false);
        final TextView sizeText = view.findViewById(R.id.reader_textView_textSize);
        sizeText.setText(String.valueOf(activity.readerHelper.getTextSize(activity)));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons share this listener and are told apart by their view id.
                int size = activity.readerHelper.getTextSize(activity) + (v.getId() == R.id.reader_button_larger ? 2 : -2);
                // Clamps the size to 10–40, so pressing larger at 40 computes 42 and stays at 40.
                size = Math.max(10, Math.min(40, size));
                activity.readerHelper.setTextSize(activity, size);
                sizeText.setText(String.valueOf(size));
                // Rebuild the pages and the seek bar's range at the new size
                activity.setupControls();
                activity.cancelReset();
            }
        };
        view.findViewById(R.id.reader_button_smaller).setOnClickListener(listener);
        view.findViewById(R.id.reader_button_larger).setOnClickListener(listener);
        return view;
    }
}
