package app.player;

import android.webkit.WebView;

public class ForwardRunnable implements Runnable {
    public final YouTubePlayerFragment player;

    public ForwardRunnable(YouTubePlayerFragment player) {
        this.player = player;
    }

    @Override
    public void run() {
        WebView webView = this.player.webView;
        // Does nothing once the WebView is gone. Otherwise it re-sends the cached state with
        // muted false, which clears ready.
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript("forward();", null);
        this.player.videoHolder.onStateUpdate(this.player.playerState, this.player.duration, this.player.currentTime, false, this.player.volume, this.player.flagLast);
    }
}
