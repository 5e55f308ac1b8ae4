package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyVideoActivity;

public class VideoControlsHideListener implements View.OnClickListener {
  public final MyVideoActivity activity;
  public VideoControlsHideListener(MyVideoActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(View v) {
    activity.overlayView.setVisibility(View.GONE);
    // The pending overlay runnable is dropped so it cannot act on the hidden overlay, and the
    // countdown goes back to 3.
    activity.overlayHandler.removeCallbacks(activity.overlayRunnable);
    activity.countdown = 3L;
  }
}
