package app.ui.handlers;

import app.controller.ApiCallback;
import app.util.ActivityEvent.NotificationType;

public class SubscribeResponseHandler extends ApiCallback {

    public final SubscribeConfirmListener outer;

    public SubscribeResponseHandler(SubscribeConfirmListener outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Object r, NotificationType type) {
        // Posts the unsubscribe result to the UI thread, where the button is recolored.
        outer.outer.activity.runOnUiThread(new SubscribeUiRunnable(this, r));
    }
}
