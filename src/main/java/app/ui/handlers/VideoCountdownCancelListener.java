package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyVideoActivity;

public class VideoCountdownCancelListener implements View.OnClickListener {
  public final MyVideoActivity activity;
  public VideoCountdownCancelListener(MyVideoActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(View v) {
    activity.countdownView.setVisibility(View.GONE);
    // The pending countdown runnable is dropped so recording does not start, and the
    // countdown goes back to 3.
    activity.countdownHandler.removeCallbacks(activity.countdownRunnable);
    activity.countdownSeconds = 3L;
  }
}
