/*
 * Hosts the hall page in a WebView with JavaScript and DOM storage on, and ties it to
 * AdjustReportHelper: start gets the activity and WebView, each finished page load calls
 * onHallPageReady, and onDestroy stops the helper before the superclass tears down.
 */
package org.torrotec;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.letsgou88.R;

/**
 * The launcher: shows the H5 hall page and lets AdjustReportHelper watch its login.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // The login script reads the page's localStorage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                AdjustReportHelper.getInstance().onHallPageReady();
            }
        });
        setContentView(webView);

        // Called before loadUrl, so start always precedes the onPageFinished of this load.
        AdjustReportHelper.getInstance().start(this, webView);
        webView.loadUrl(getString(R.string.hall_page_url));
    }

    @Override
    protected void onDestroy() {
        AdjustReportHelper.getInstance().stop();
        super.onDestroy();
    }
}
