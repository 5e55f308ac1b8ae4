/*
 * The pause button handler: it logs when debug logging is on, hides the control panel, then sends
 * PAUSE to the channel session. A VideoStopCallback handles the reply, the same callback type the
 * stop button uses.
 */
package app.ui.handlers;

import android.util.Log;
import android.view.View;

import app.controller.AppController;
import app.session.ConnectionAction;
import tv.ip.my.activities.MyVideoActivity;

public class VideoPauseClickListener implements View.OnClickListener {
  public final MyVideoActivity activity;
  public VideoPauseClickListener(MyVideoActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(View v) {
      if (AppController.debugLogging) {
          Log.d("CLOUDSTREAMLOG", "clsPause");
      }
      activity.showControlPanel(false);
      activity.channelSession.sendAction(ConnectionAction.PAUSE, new VideoStopCallback(activity));
  }
}
