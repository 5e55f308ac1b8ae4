/*
 * Sends a new channel admin room password, typed in an EditText, to the server for the activity's
 * current channel when a dialog button is pressed. The click builds the update call from the
 * controller's channel id, speaker flag and password and from the activity's room time. The
 * callback does nothing on success and shows a long error toast on failure.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.util.ActivityEvent.NotificationType;
import tv.ip.aulaam.R;
import tv.ip.my.activities.ClassesActivity;

public class ChannelAdminDialogListener implements DialogInterface.OnClickListener {

    public final ClassesActivity activity;
    public final EditText text;

    public ChannelAdminDialogListener(ClassesActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Text is read at click time and sent unchanged, including an empty string; the time is the
        // one picked, else the current time.
        String channelAdminRoomPassword = this.text.getText().toString();
        // The current password is sent only while the controller's isSpeakerOn is true, and null
        // otherwise, so the server gets no current password when that flag is off.
        activity.controller.apiClient.updateChannelInfo(
                activity.controller.channelId,
                activity.controller.isSpeakerOn ? activity.controller.getPassword() : null,
                channelAdminRoomPassword,
                activity.roomTime.timestamp != 0 ? activity.roomTime.timestamp : AppController.instance.getTimeSinceSync(),
                new ApiCallback() {
                    @Override
                    public void onSuccess(Object result, NotificationType notificationType) { }

                    @Override
                    public void onFailure(ApiRequest request, Object result, NotificationType notificationType) {
                        // The toast is posted through runOnUiThread so that it is built on the
                        // main thread whichever thread reports the failure; any exception while
                        // showing it is caught and dropped.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(activity, R.string.only_channel_admin_error_message, Toast.LENGTH_LONG).show();
                                } catch (Exception ignored) { }
                            }
                        });
                    }
                }
        );
    }
}
