/*
 * Handles a tap on the record control. A paused recording is resumed at once. In any other state,
 * a three-second countdown is shown and started.
 */
package app.ui.handlers;

import android.util.Log;
import android.view.View;

import app.controller.AppController;
import app.core.ChannelSession;
import app.session.ConnectionAction;
import tv.ip.my.activities.MyVideoActivity;

public class VideoRecordToggleClickListener implements View.OnClickListener {
    public final MyVideoActivity activity;

    public void onClick(View view) {
        // When paused, the activity is marked unpaused and the session is asked to RESUME.
        // VideoPlayCallback restarts the record timer on success, and the method returns so no
        // countdown starts.
        if (activity.channelSession.isInState(ChannelSession.RecordingState.CLS_STATE_BOT_RECORDING_PAUSED)) {
            if (AppController.debugLogging) {
                Log.d("CLOUDSTREAMLOG", "clsResumeRecord");
            }
            activity.setRecordingPaused(false);

            activity.channelSession.perform(ConnectionAction.RESUME, new VideoPlayCallback(activity));
            return;
        }

        // The countdown view becomes visible and counts down from 3, driven by countdownRunnable
        // on countdownHandler.
        activity.countdownView.setVisibility(View.VISIBLE);
        activity.countdownSeconds = 3L;
        activity.countdownHandler.post(activity.countdownRunnable);
    }

    public VideoRecordToggleClickListener (MyVideoActivity activity) {
		this.activity = activity;
    }
}
