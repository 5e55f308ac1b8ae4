package tv.ip.my.activities;

import android.os.Bundle;

import app.ui.handlers.BaseWebViewActivity;

/**
 * The in-app browser (the help page, Google Meet from the web tab): the concrete BaseWebViewActivity.
 * It loads the page of the HREF extra; a Google Meet page waits for the camera and microphone
 * permissions, which load it when granted.
 */
public class MyWebViewActivity extends BaseWebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (url != null && pendingUrl == null) {
            webView.loadUrl(url);
        }
    }
}
