/*
 * Shows one EPUB chapter, chosen by the position argument, in a WebView. JavaScript lays the
 * chapter out as screen-wide columns, and pages turn by scrolling between them. The page count
 * comes from ReaderHelper's text-length estimate, not from the WebView's layout. The fragment on
 * screen registers its navigator with the ReaderActivity and reports its place to the seek bar
 * through showPage. The navigator returns false at the chapter's first or last page and turns
 * nothing there.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.bramelia.android.reader.Activities.ReaderActivity;

public class SinglePageFragment extends Fragment {

    // Lays the chapter out in columns one screen wide, so a page is one column.
    public static final String PAGINATE = "var s = document.body.style; s.boxSizing = 'border-box'; s.margin = '0';"
            + " s.padding = '0 20px'; s.height = window.innerHeight + 'px';"
            + " s.columnWidth = (window.innerWidth - 40) + 'px'; s.columnGap = '40px';";

    public int position;
    /**
     * Zero-based page within this chapter, kept between 0 and pageCount − 1 by the navigator.
     */
    public int pageIndex;
    public int pageCount;
    public WebView webView;

    public final ReaderActivity.PageNavigator navigator = new ReaderActivity.PageNavigator() {
        @Override
        public boolean previousPage(boolean animate) {
            if (pageIndex <= 0) return false;
            pageIndex--;
            scroll();
            showPage();
            return true;
        }

        @Override
        public boolean nextPage(boolean animate) {
            if (pageIndex >= pageCount - 1) return false;
            pageIndex++;
            scroll();
            showPage();
            return true;
        }
    };

    public static SinglePageFragment newInstance(int position) {
        SinglePageFragment fragment = new SinglePageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReaderActivity activity = (ReaderActivity) getActivity();
        if (activity.readerHelper == null) return null;

        position = getArguments().getInt("position");
        pageCount = activity.readerHelper.getChapterPageCount(position);
        if (isCurrent()) {
            // Only the pager's current chapter starts at the activity's saved fraction. Fraction
            // 0.5 with 5 pages rounds 2.5 to page 3, and the min keeps fraction 1 on the last
            // page, 4.
            pageIndex = Math.min(pageCount - 1, Math.round(activity.pageFraction * pageCount));
        }

        // Page turns go through the navigator, not by dragging the WebView sideways.
        webView = new WebView(activity) {
            @Override
            public boolean canScrollHorizontally(int direction) {
                return false;
            }
        };
        if (activity.readerHelper.isRightToLeft()) webView.setRotation(180);
        webView.getSettings().setJavaScriptEnabled(true);
        // Size 16 gives 100% zoom, so size 20 gives 125%.
        webView.getSettings().setTextZoom(activity.readerHelper.getTextSize(activity) * 100 / 16);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The column layout can only be applied once the page has loaded. The scroll must
                // come after it, so a restored pageIndex lands on its column.
                view.evaluateJavascript(PAGINATE, null);
                scroll();
            }
        });
        webView.loadUrl(Uri.fromFile(activity.readerHelper.getPageFile(position)).toString());

        if (isCurrent()) showPage();
        return webView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the pager makes this chapter visible, it takes over the activity's navigator and
        // seek bar.
        if (isVisibleToUser && webView != null) showPage();
    }

    public boolean isCurrent() {
        ReaderActivity activity = (ReaderActivity) getActivity();
        return activity.viewPager != null && activity.viewPager.getCurrentItem() == position;
    }

    public void scroll() {
        // Each column is the window width minus 40 px, plus a 40 px gap, so page n starts n window
        // widths in.
        webView.evaluateJavascript("window.scrollTo(" + pageIndex + " * window.innerWidth, 0);", null);
    }

    public void showPage() {
        ReaderActivity activity = (ReaderActivity) getActivity();
        activity.pageNavigator = navigator;
        activity.showLoading();
        // Passes the page's start and end fractions within the chapter, for example 0.25 and 0.5
        // for page 1 of 4.
        activity.updateSeekBar(pageIndex / (float) pageCount, position, (pageIndex + 1) / (float) pageCount);
    }
}
