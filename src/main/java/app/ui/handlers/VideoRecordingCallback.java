/*
 * Handles the result of a start-recording request. On success, it hides progress and restarts the
 * record timer from zero. On failure, it shows the error in a toast, puts the session back into
 * the recording state given at construction, and hides progress.
 */
package app.ui.handlers;

import android.widget.Toast;

import app.session.ApiError;
import app.core.ChannelSession;
import app.api.OperationListener;
import tv.ip.my.activities.MyVideoActivity;

public class VideoRecordingCallback implements OperationListener<Void> {
    public final MyVideoActivity activity;
    public final ChannelSession.RecordingState recordingState;

    @Override
    public void onSuccess(Void result) {
        activity.showProgress(false);
        // Removing any pending timer runnable before posting again keeps a single copy queued, so
        // the timer does not tick twice after the reset to zero.
        activity.recordTimerHandler.removeCallbacks(activity.recordTimerRunnable);
        activity.recordElapsed = 0;
        activity.recordTimerHandler.post(activity.recordTimerRunnable);
    }

    @Override
    public void onError(ApiError apiError) {
        Toast.makeText(activity, apiError.message, Toast.LENGTH_SHORT).show();
        // This rolls the session back to the state captured when the request was made.
        activity.channelSession.restoreState(recordingState);
        activity.showProgress(false);
    }

    public VideoRecordingCallback (MyVideoActivity activity, ChannelSession.RecordingState recordingState) {
		this.activity = activity;
        this.recordingState = recordingState;
    }
}
