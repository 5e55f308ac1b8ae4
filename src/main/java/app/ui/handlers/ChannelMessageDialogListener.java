/*
 * Dialog button handler that posts the text typed into the dialog's input field as a message to
 * the controller's current channel. The request goes through the controller's API client with an
 * inline callback. Success does nothing, while an error shows a long toast with the
 * channel-admin-only error message.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.util.ActivityEvent;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyVideoActivity;

public class ChannelMessageDialogListener implements DialogInterface.OnClickListener {
    public final MyVideoActivity activity;
    public final EditText input;

    public ChannelMessageDialogListener(MyVideoActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        String line = input.getText().toString();

        // The password is sent only while the controller reports the speaker as on; otherwise null
        // is passed. The time since sync is read from the shared AppController instance, not from
        // the activity's controller.
        activity.controller.apiClient.postChannelMessage(activity.controller.channelId ,
                activity.controller.isSpeakerOn ? activity.controller.getPassword() : null,
                line,
                AppController.instance.getTimeSinceSync(),
                new ApiCallback()
                {
                    @Override
                    public void onSuccess(Object response, ActivityEvent.NotificationType type) {
                    }

                    @Override
                    public void onError(ApiRequest originalRequest, Object response, ActivityEvent.NotificationType type)
                    {
                        // The toast is posted to the activity's UI thread, and any exception
                        // thrown while showing it is caught and ignored.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(activity, R.string.only_channel_admin_error_message, Toast.LENGTH_LONG).show();
                                }
                                catch(Exception e){

                                }
                            }
                        });
                    }
                });
    }
}
