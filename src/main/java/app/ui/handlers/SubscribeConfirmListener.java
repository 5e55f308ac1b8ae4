package app.ui.handlers;

import android.content.DialogInterface;

public class SubscribeConfirmListener implements DialogInterface.OnClickListener {

    public final VideoSubscribeClickListener outer;
    public final String topic;
    public final String channelId;

    public SubscribeConfirmListener(VideoSubscribeClickListener outer, String topic, String channelId) {
        this.outer = outer;
        this.topic = topic;
        this.channelId = channelId;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // SubscribeResponseHandler handles the result, reading topic and channelId back from this
        // listener.
        outer.activity.appController.apiClient.unsubscribeTopic(topic, new SubscribeResponseHandler(this));
    }
}
