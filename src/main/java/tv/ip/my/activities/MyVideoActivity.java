package tv.ip.my.activities;

import android.os.Bundle;
import android.widget.TextView;

import app.chat.room.WebViewFragment;
import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/**
 * The live channel screen, opened by enterChannel with EXTRA_CHANNEL. For now it shows which
 * channel it is; the video screen's issue (playback, recording, the player types below) completes
 * it.
 */
public class MyVideoActivity extends BaseActivity {

    /** The web tab of the channel screen, when it has one. */
    public WebViewFragment webFragment;

    /** A fragment of the channel screen that follows its events. */
    public interface VideoActivityListener {
    }

    public interface PlayerListener {
    }

    public interface PlayerCallback {
    }

    public interface SeekListener {
    }

    /** The video source chosen in the settings. */
    public static class VideoQuality {
    }

    public String channelId;

    // --- Classes (issue 11) share these with the class screen

    /** What the user sends: nothing, or the camera. */
    public enum TxMode {
        NONE,
        CAMERA
    }

    /** A page of the screen's tabs, brought up to date by the refresh button. */
    public interface VideoItem {
        void refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_text);
        channelId = getIntent().getStringExtra("EXTRA_CHANNEL");
        setTitle(channelId);
        ((TextView) findViewById(R.id.simple_text)).setText(getString(R.string.channel_label, channelId));
    }
}
