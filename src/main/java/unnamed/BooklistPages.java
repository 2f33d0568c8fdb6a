/*
 * Shows the web store in a WebView fragment. Each factory builds the store URL from the API base
 * address plus an optional query and saves it in the arguments. onCreateView styles the toolbar
 * through the hosting BooklistActivity and loads that URL.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramelia.android.booklist.Activties.BooklistActivity;

public class BooklistPages extends Fragment {

    public WebView webView;

    public static BooklistPages newInstance() {
        return withQuery("");
    }

    public static BooklistPages forStoreCategory(String section) {
        // The value is percent-encoded, so a section named Sci Fi becomes ?section=Sci%20Fi.
        return withQuery("?section=" + Uri.encode(section));
    }

    public static BooklistPages forBookCategory(String category) {
        return withQuery("?category=" + Uri.encode(category));
    }

    public static BooklistPages forRedirect(String type, String to) {
        // Type and target are inserted as given, so callers pass values that are already encoded.
        return withQuery("?" + type + "=" + to);
    }

    public static BooklistPages withQuery(String query) {
        Bundle args = new Bundle();
        args.putString("url", ApiClient.baseUrl + "store" + query);
        BooklistPages fragment = new BooklistPages();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.booklist_store_fragment, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.booklist_store_title);
        ((BooklistActivity) getActivity()).styleToolbar(toolbar);
        webView = view.findViewById(R.id.booklist_store_fragment_webview);
        // Setting a WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getArguments().getString("url"));
        return view;
    }
}
