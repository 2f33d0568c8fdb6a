/*
 * Builds one reader pager page that holds either a single book page or a two-page spread, taking
 * pages from the activity's ReaderHelper. When a PDF is open, each page is a PDF bitmap in an
 * ImageView. Otherwise it is a WebView loading the page's local file. Every page view gets an
 * equal share of the row.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.bramelia.android.reader.Activities.ReaderActivity;

public class DualPageFragment extends Fragment {

    public static DualPageFragment newInstance(int position) {
        DualPageFragment fragment = new DualPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReaderActivity activity = (ReaderActivity) getActivity();
        ReaderHelper helper = activity.readerHelper;
        // Returns no view when the reader has not set up its helper yet.
        if (helper == null) return null;

        int position = getArguments().getInt("position");
        LinearLayout layout = new LinearLayout(activity);
        if (activity.isTwoPageMode()) {
            // The pager of a right-to-left book is turned by 180 degrees and this layout turned back,
            // so the first page of a spread goes on the right.
            int first = position * 2;
            // Position 3 covers pages 6 and 7, ordered 7, 6 for a right-to-left book.
            int[] pages = helper.isRightToLeft() ? new int[] {first + 1, first} : new int[] {first, first + 1};
            for (int page : pages) {
                // With 7 pages, the last spread holds only page 6.
                if (page < helper.getPageCount()) addPage(layout, helper, page);
            }
        } else {
            addPage(layout, helper, position);
        }
        if (helper.isRightToLeft()) layout.setRotation(180);

        activity.showLoading();
        return layout;
    }

    public void addPage(LinearLayout layout, ReaderHelper helper, int page) {
        View view;
        if (helper.pdfFile != null) {
            ImageView image = new ImageView(getActivity());
            try {
                image.setImageBitmap(helper.getPdfPage(page));
            } catch (Exception e) {
                // A page that fails to render is reported and left as an empty image.
                CrashReporter.getInstance().recordException(e);
            }
            view = image;
        } else {
            WebView webView = new WebView(getActivity());
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.loadUrl(Uri.fromFile(helper.getPageFile(page)).toString());
            view = webView;
        }
        // Zero width with weight 1 splits the row evenly between the pages.
        layout.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }
}
