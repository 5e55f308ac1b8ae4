/*
 * Callback for a topic subscribe request: on success it passes itself, which carries the topic,
 * and the response to SubscribeNewUiRunnable on the video activity's UI thread, where the result
 * is checked.
 */
package app.ui.handlers;

import app.controller.ApiCallback;
import app.util.ActivityEvent.NotificationType;

public class SubscribeNewResponseHandler extends ApiCallback {

    public final VideoSubscribeClickListener outer;
    public final String topic;

    public SubscribeNewResponseHandler(VideoSubscribeClickListener outer, String topic) {
        this.outer = outer;
        this.topic = topic;
    }

    @Override
    public void onSuccess(Object r, NotificationType type) {
        outer.activity.runOnUiThread(new SubscribeNewUiRunnable(this, r));
    }
}
