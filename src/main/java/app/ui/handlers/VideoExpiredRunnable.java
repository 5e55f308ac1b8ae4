package app.ui.handlers;

import android.widget.Toast;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MyVideoActivity;

/** The channel's match poll has expired: the user is told. */
public class VideoExpiredRunnable implements Runnable {
    public final MyVideoActivity activity;

    public VideoExpiredRunnable(MyVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, R.string.video_match_expired, Toast.LENGTH_LONG).show();
    }
}
