/*
 * On a successful reset, this stops the record timer and sets its elapsed count to zero without
 * restarting it. On failure, it shows the error in a toast. Progress is hidden in both cases.
 */
package app.ui.handlers;

import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyVideoActivity;

public class VideoResetCallback implements OperationListener<String> {
    public final MyVideoActivity activity;

    @Override
    public void onSuccess(String success) {
        activity.showProgress(false);
        // The pending timer runnable is removed first, so no queued tick can run after the count
        // goes back to zero.
        activity.recordTimerHandler.removeCallbacks(activity.recordTimerRunnable);
        activity.recordElapsed = 0;
    }

    @Override
    public void onError(ApiError apiError) {
        Toast.makeText(activity, apiError.message, Toast.LENGTH_SHORT).show();
        activity.showProgress(false);
    }

    public VideoResetCallback(MyVideoActivity activity) {
		this.activity = activity;
    }
}
