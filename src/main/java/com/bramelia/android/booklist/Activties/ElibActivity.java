/*
 * Shows a web library in a WebView. onCreate reads a JSON login session and a host name from
 * intent extras, then builds the toolbar before the WebView, because the WebView's page callback
 * updates toolbar menu items. The WebView opens a signed login URL made from the encoded login
 * key, a timestamp ahead of now and a signature over the timestamp plus the secret. The toolbar's
 * refresh, back and forward items drive the WebView's history.
 */
package com.bramelia.android.booklist.Activties;

import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import java.net.URLEncoder;

import unnamed.LoginSession;
import unnamed.R;
import unnamed.SignatureHelper;
import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.Gson;

public class ElibActivity extends AppCompatActivity {

    public WebView webView;

    /**
     * Read from the "elibUrlFromBeacon" extra and used as the host part of the https login URL.
     */
    public String elibHost;

    public Toolbar toolbar;

    public LoginSession loginSession;

    public final void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.booklist_free_ebook_zone));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.booklist_elib_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Refresh, back and forward map straight onto the WebView's reload and history
                // calls; any other item is not handled.
                if (id == R.id.booklist_store_menu_refresh) {
                    webView.reload();
                    return true;
                } else if (id == R.id.booklist_store_menu_back) {
                    webView.goBack();
                    return true;
                } else if (id == R.id.booklist_store_menu_forward) {
                    webView.goForward();
                    return true;
                }

                return false;
            }
        });

    }

    public final void setupWebView() {

        webView = findViewById(R.id.booklist_store_fragment_webview);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (handleUrl(url)) return true;

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (handleUrl(url)) return true;

                return super.shouldOverrideUrlLoading(view, url);
            }

            // No URL is intercepted; the WebView handles every navigation itself.
            public final boolean handleUrl(String url) {

                return false;
            }

            // Once a page becomes visible, the back and forward items are enabled to match the
            // WebView history. Each lookup has its own try, so a missing item view is ignored
            // without affecting the other item.
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);

                try {
                    Toolbar toolbar = ElibActivity.this.toolbar;
                    View menuItem = toolbar.findViewById(R.id.booklist_store_menu_back);
                    menuItem.setEnabled(view.canGoBack());
                } catch (Exception e) {

                }

                try {
                    Toolbar toolbar = ElibActivity.this.toolbar;
                    View menuItem = toolbar.findViewById(R.id.booklist_store_menu_forward);
                    menuItem.setEnabled(view.canGoForward());
                } catch (Exception e) {

                }

            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The new window hands its page to this WebView
                WebView window = new WebView(view.getContext());
                // The popup's navigation is loaded in the main webView and reported as handled, so
                // the popup itself does not load the page.
                window.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView window, String url) {
                        webView.loadUrl(url);
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
                // Sending the message hands the new WebView back to the engine, and returning true
                // reports that a window was created.
                resultMsg.sendToTarget();
                return true;
            }
        });
        WebSettings settings = webView.getSettings();
        // JavaScript and multiple windows must be enabled for window.open calls to reach
        // onCreateWindow.
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        try {

            // The timestamp is the current time in epoch seconds plus 1000. For example, a current
            // time of 2000000 seconds gives 2001000.
            long timestamp = (System.currentTimeMillis() / 1000 + 1000);
            // The login key is URL-encoded because it becomes a path segment. An encoding failure
            // is caught below and logged, and no page is loaded.
            String loginKey = URLEncoder.encode(loginSession.loginKey, "utf-8");
            // The signature covers the decimal timestamp followed directly by the secret, for
            // example "2001000" plus the secret.
            String signature = SignatureHelper.sign("" + timestamp + loginSession.secret);
            String url = "https://" + elibHost + "/loginapi/mobile/" + loginKey + "/" + timestamp + "/" + signature;

            webView.loadUrl(url);


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras holding the login JSON under this key and the host under
        // "elibUrlFromBeacon".
        Bundle bundle = getIntent().getExtras();
        String jsonString = bundle.getString("https://api.e-sentral.com/index.php/devlogin/login");
        loginSession = new Gson().fromJson(jsonString, LoginSession.class);
        elibHost = getIntent().getExtras().getString("elibUrlFromBeacon");


        setContentView(R.layout.booklist_store_fragment);
        // The toolbar must exist before setupWebView runs, because onPageCommitVisible reads it.
        setupToolbar();
        setupWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
