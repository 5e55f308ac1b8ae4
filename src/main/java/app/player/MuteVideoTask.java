/*
 * Runnable that runs the page's mute() script in the fragment's WebView, then reports the
 * fragment's cached player state to its VideoPlayer with muted forced true.
 */
package app.player;

import android.webkit.WebView;

public class MuteVideoTask implements Runnable {

    public final YouTubePlayerFragment fragment;

    public MuteVideoTask(final YouTubePlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {

        WebView webView = fragment.webView;

        // With no WebView the task does nothing, and no state update is sent.
        if (webView == null) {
            return;
        }

        webView.evaluateJavascript("mute();", null);

        fragment.videoHolder.onStateUpdate(
                fragment.playerState,
                fragment.duration,
                fragment.currentTime,
                true,
                fragment.volume,
                fragment.flagLast);
    }
}
