/*
 * Toggles the topic subscription for the classes screen's current channel. The channel's topic
 * comes from config, and the config's subscribed state picks the path. A subscribed user is asked
 * to confirm, and the unsubscribe call runs only on the positive button, while an unsubscribed
 * user is subscribed at once. Each API success is checked against the topic on the UI thread
 * before the icon tint and the stored subscription state change.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.controller.ApiCallback;
import app.controller.AppController;
import app.util.ActivityEvent.NotificationType;
import app.chat.client.db.ApiHelper;
import tv.ip.aulaam.R;
import tv.ip.my.activities.ClassesActivity;

public class SubscribeToggleClickListener implements View.OnClickListener {

    public final ClassesActivity activity;

    public SubscribeToggleClickListener(ClassesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // channelId and topic are read once and captured as finals, so the callbacks act on the
        // topic from the time of the click even if the controller's channel changes before the
        // reply arrives.
        final String channelId = this.activity.controller.channelId;
        final String topic = this.activity.controller.config.getChannelTopic(channelId);

        if (this.activity.controller.config.isSubscribed(topic)) {
            // Any dialog the activity already holds is dismissed before activity.dialog is
            // replaced with the confirmation.
            this.activity.dismissDialog();
            this.activity.dialog = new AlertDialog.Builder(this.activity)
                    .setMessage(R.string.unsubscribe_room_topic_dialog_message)
                    .setPositiveButton(R.string.yes_unsubscribe, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.controller.apiClient.unsubscribeTopic(topic, new ApiCallback() {
                                @Override
                                public void onSuccess(final Object result, NotificationType notificationType) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // The change applies only if isSubscribedTopic accepts
                                            // the result for this topic; the same check guards
                                            // both paths, so a rejected reply leaves the icon and
                                            // the stored state as they were.
                                            if (activity.controller.isSubscribedTopic(result, topic)) {
                                                activity.subscribeIcon.setColorFilter(AppController.getColorCompat(activity, R.color.white));
                                                // Unsubscribing clears the channel's entry in the
                                                // chat settings and the topic in config, while
                                                // subscribing only adds the topic to config.
                                                ApiHelper.ChatSettings.removeSubscription(channelId);
                                                activity.controller.config.removeSubscription(topic);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();
            // If the activity is finishing, the confirmation is stored but not shown.
            if (!this.activity.isFinishing()) {
                this.activity.dialog.show();
            }
        } else {
            this.activity.controller.apiClient.subscribeTopic(topic, new ApiCallback() {
                @Override
                public void onSuccess(final Object result, NotificationType notificationType) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (activity.controller.isSubscribedTopic(result, topic)) {
                                activity.subscribeIcon.setColorFilter(AppController.getColorCompat(activity, R.color.accentColor));
                                activity.controller.config.addSubscription(topic);
                            }
                        }
                    });
                }
            });
        }
    }
}
