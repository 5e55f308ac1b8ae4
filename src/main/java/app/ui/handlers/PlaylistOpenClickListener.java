package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyPlaylistActivity;
import tv.ip.my.activities.MyVideoActivity;

public class PlaylistOpenClickListener implements View.OnClickListener {
    public final MyVideoActivity activity;

    public void onClick(View view) {
        // Opens MyPlaylistActivity without extras; the item picked to play comes back to the video screen.
        Intent intent = new Intent(activity, MyPlaylistActivity.class);
        activity.startActivityForResult(intent, MyVideoActivity.REQUEST_PLAYLIST);
    }

    public PlaylistOpenClickListener (MyVideoActivity activity) {
		this.activity = activity;
    }
}
