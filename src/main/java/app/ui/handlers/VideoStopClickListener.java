/*
 * The stop button handler: it logs when debug logging is on, hides the control panel, then sends
 * STOP to the channel session. A VideoStopCallback handles the result, as it does for pause.
 */
package app.ui.handlers;

import android.util.Log;
import android.view.View;

import app.controller.AppController;
import app.session.ConnectionAction;
import tv.ip.my.activities.MyVideoActivity;

public class VideoStopClickListener implements View.OnClickListener {
  public final MyVideoActivity activity;
  public VideoStopClickListener(MyVideoActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(View v) {
      if (AppController.debugLogging) {
          Log.d("CLOUDSTREAMLOG", "clsStop");
      }
      activity.showControlPanel(false);
      activity.channelSession.sendAction(ConnectionAction.STOP, new VideoStopCallback(activity));
  }
}
