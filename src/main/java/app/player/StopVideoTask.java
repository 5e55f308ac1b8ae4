/*
 * Runnable that runs the page's stopVideo() script in the fragment's WebView, and does nothing
 * when that WebView is null.
 */
package app.player;

import android.webkit.WebView;

public class StopVideoTask implements Runnable {

    public final YouTubePlayerFragment fragment;

    public StopVideoTask(final YouTubePlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {

        WebView webView = fragment.webView;

        if (webView == null) {
            return;
        }

        webView.evaluateJavascript("stopVideo();", null);
    }
}
