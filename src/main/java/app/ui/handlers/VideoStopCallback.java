/*
 * On a successful stop, this hides progress and removes the pending record-timer runnable, leaving
 * recordElapsed unchanged. On failure, it shows the error in a short toast and hides progress.
 */
package app.ui.handlers;

import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyVideoActivity;

public class VideoStopCallback implements OperationListener<Void> {
    public final MyVideoActivity activity;
    @Override
    public void onSuccess(Void success) {
        activity.showProgress(false);
        activity.recordTimerHandler.removeCallbacks(activity.recordTimerRunnable);
    }

    @Override
    public void onError(ApiError apiError) {
        Toast.makeText(activity, apiError.message, Toast.LENGTH_SHORT).show();
        activity.showProgress(false);
    }

    public VideoStopCallback (MyVideoActivity activity) {
		this.activity = activity;
    }
}
