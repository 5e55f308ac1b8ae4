/*
 * A dialog button that loads a recording into the channel session by its session id. The dialog is
 * cancelled first. Once loadMedia succeeds, the session is refreshed with a VideoStateCallback; if
 * it fails, the error's message is shown in a short toast.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyVideoActivity;

public class VideoAddRecordingListener implements android.content.DialogInterface.OnClickListener {
  public final MyVideoActivity activity;
  public final String sessionId;
  public VideoAddRecordingListener(MyVideoActivity activity, String sessionId) {
    this.activity = activity;
    this.sessionId = sessionId;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
    activity.channelSession.loadMedia(sessionId, new OperationListener() {
      @Override
      public void onSuccess(Object result) {
        activity.channelSession.refresh(new VideoStateCallback(activity));
      }
      @Override
      public void onError(ApiError error) {
        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
      }
    });
  }
}
