/*
 * The confirm button of an unsubscribe dialog. It closes the dialog and asks the API to
 * unsubscribe the topic. It keeps the topic and channelId so the reply's handler can clear the
 * local subscription.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class UnsubscribeConfirmListener implements DialogInterface.OnClickListener {

    public final VideoSubscribeClickListener outer;
    public final String topic;
    public final String channelId;

    public UnsubscribeConfirmListener(VideoSubscribeClickListener outer, String topic, String channelId) {
        this.outer = outer;
        this.topic = topic;
        this.channelId = channelId;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // UnsubscribeResponseHandler handles the result, reading topic and channelId back from this
        // listener.
        outer.activity.appController.apiClient.unsubscribeTopic(topic, new UnsubscribeResponseHandler(this));
    }
}
