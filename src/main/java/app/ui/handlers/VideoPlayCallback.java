/*
 * Handles the result of a play or resume request. On success, it hides progress and posts
 * recordTimerRunnable to restart the record timer. On failure, it shows the error in a short toast
 * and hides progress.
 */
package app.ui.handlers;

import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyVideoActivity;

public class VideoPlayCallback implements OperationListener<Void> {
    public final MyVideoActivity activity;

    @Override
    public void onSuccess(Void result) {
        activity.showProgress(false);
        // recordElapsed is left as it is here, unlike VideoRecordingCallback, so a resumed
        // recording keeps its elapsed count.
        activity.recordTimerHandler.post(activity.recordTimerRunnable);
    }

    @Override
    public void onError(ApiError apiError) {
        Toast.makeText(activity, apiError.message, Toast.LENGTH_SHORT).show();
        activity.showProgress(false);
    }

    public VideoPlayCallback (MyVideoActivity activity) {
		this.activity = activity;
    }
}
