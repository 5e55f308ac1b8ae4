package app.ui.handlers;

import tv.ip.my.activities.CallActivity;

/**
 * Runnable que chama dismissCall na atividade de chamada
 * e remove o hideRunnable pendente do handler.
 */
public class CallHideRunnable implements Runnable {
    @Override
    public void run() {
        this.activity.dismissCall();

        // Drops any hideRunnable still queued on the activity's handler once the call has been
        // dismissed.
        this.activity.handler.removeCallbacks(this.activity.hideRunnable);
    }

    public CallHideRunnable(CallActivity callActivity) {
        this.activity = callActivity;
    }

    public final CallActivity activity;
}
