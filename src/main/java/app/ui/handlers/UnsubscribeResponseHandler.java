/*
 * Callback for an unsubscribe request: on success it posts UnsubscribeUiRunnable with the response
 * to the UI thread of the activity, reached through the confirm listener's outer chain.
 */
package app.ui.handlers;

import app.controller.ApiCallback;
import app.util.ActivityEvent.NotificationType;

public class UnsubscribeResponseHandler extends ApiCallback {

    public final UnsubscribeConfirmListener outer;

    public UnsubscribeResponseHandler(UnsubscribeConfirmListener outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Object r, NotificationType type) {
        outer.outer.activity.runOnUiThread(new UnsubscribeUiRunnable(this, r));
    }
}
