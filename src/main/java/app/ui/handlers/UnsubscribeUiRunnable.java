/*
 * Applies an unsubscribe reply on the UI thread, where UnsubscribeResponseHandler posts it
 * together with the reply. It reaches the activity, topic and channelId through the handler's
 * chain (handler.outer.outer).
 */
package app.ui.handlers;

import tv.ip.aulaam.R;

import app.chat.client.db.ApiHelper;
import app.controller.AppController;

public class UnsubscribeUiRunnable implements Runnable {

    private final UnsubscribeResponseHandler handler;
    private final Object value;

    public UnsubscribeUiRunnable(UnsubscribeResponseHandler handler, Object value) {
        this.handler = handler;
        this.value = value;
    }

    @Override
    public void run() {
        // Local state is cleared only when isSubscribedTopic accepts the response for this topic;
        // otherwise button and stored subscription stay.
        if (handler.outer.outer.activity.appController.isSubscribedTopic(value, handler.outer.topic)) {
            // The button turns white, and the subscription is cleared both by channelId in
            // ChatSettings and by topic in the app config, so the two stores stay in step.
            handler.outer.outer.activity.subscribeButton.setColorFilter(AppController.getColorCompat(handler.outer.outer.activity, R.color.white));
            ApiHelper.ChatSettings.removeSubscription(handler.outer.channelId);
            handler.outer.outer.activity.appController.config.removeSubscribedTopic(handler.outer.topic);
        }
    }
}
