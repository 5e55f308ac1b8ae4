/*
 * Click handler for the subscribe button of MyVideoActivity, which toggles the current channel's
 * topic as read from config. If config already lists the topic as subscribed, it closes any open
 * dialog and asks for confirmation, and UnsubscribeConfirmListener does the unsubscribe. Otherwise
 * it sends a subscribe request, and SubscribeNewResponseHandler updates the button later.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MyVideoActivity;

public class VideoSubscribeClickListener implements View.OnClickListener {

    /**
     * Public so the subscribe and unsubscribe response handlers can reach the activity through
     * this listener.
     */
    public final MyVideoActivity activity;

    public VideoSubscribeClickListener(MyVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        //Subscribe/Unsubscribe
        final String channelId = activity.appController.channelId;
        final String topic = activity.appController.config.getChannelTopic(channelId);

        if (activity.appController.config.isSubscribed(topic)) {
            activity.dismissDialog();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(R.string.unsubscribe_channel_topic_dialog_message)
                    .setPositiveButton(R.string.yes_unsubscribe, new UnsubscribeConfirmListener(this, topic, channelId))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            // The dialog is stored in currentDialog and shown only while the activity is not
            // finishing.
            activity.currentDialog = builder.create();
            if (!activity.isFinishing()) activity.currentDialog.show();
        } else {
            activity.appController.apiClient.subscribeTopic(topic, new SubscribeNewResponseHandler(this, topic));
        }
    }
}
