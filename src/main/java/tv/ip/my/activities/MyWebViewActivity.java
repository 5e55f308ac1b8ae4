package tv.ip.my.activities;

import android.os.Bundle;

import app.ui.handlers.ChatHostActivity;

/**
 * The in-app browser (the help page, Google Meet from the web tab): the concrete ChatHostActivity.
 * It loads the page of the HREF extra; a Google Meet page waits for the camera and microphone
 * permissions, which load it when granted.
 */
public class MyWebViewActivity extends ChatHostActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (url != null && pendingUrl == null) {
            webView.loadUrl(url);
        }
    }
}
