package tv.ip.my.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import platform.client.common.activities.BaseActivity;

/**
 * The in-app browser: loads the page of the HREF extra. The web screens' issue makes it the
 * concrete ChatHostActivity (whitelist, file upload, downloads, ...).
 */
public class MyWebViewActivity extends BaseActivity {

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        String href = getIntent().getStringExtra("HREF");
        if (href != null) {
            webView.loadUrl(href);
        }
    }
}
