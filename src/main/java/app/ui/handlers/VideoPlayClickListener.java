/*
 * The play button handler: it logs when debug logging is on, hides the control panel, then either
 * resumes or starts the channel session, with a VideoPlayCallback receiving the result.
 */
package app.ui.handlers;

import android.util.Log;
import android.view.View;

import app.controller.AppController;
import app.core.ChannelSession;
import app.session.ConnectionAction;
import tv.ip.my.activities.MyVideoActivity;

public class VideoPlayClickListener implements View.OnClickListener {
  public final MyVideoActivity activity;
  public VideoPlayClickListener(MyVideoActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(View v) {
      if (AppController.debugLogging) {
          Log.d("CLOUDSTREAMLOG", "clsPlay");
      }
      activity.showControlPanel(false);
      // A session in the CLS_STATE_BOT_PLAYING_PAUSED state gets RESUME; any other state calls
      // start with false instead.
      if (activity.channelSession.hasState(ChannelSession.RecordingState.CLS_STATE_BOT_PLAYING_PAUSED)) {
          activity.channelSession.sendAction(ConnectionAction.RESUME, new VideoPlayCallback(activity));
      } else {
          activity.channelSession.start(false, new VideoPlayCallback(activity));
      }
  }
}
