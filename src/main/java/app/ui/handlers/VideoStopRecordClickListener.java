/*
 * Stops the cloud recording by disabling the record controls and calling stopRecording with false
 * and a RecordStopCallback, which on success saves the file and offers to add it.
 */
package app.ui.handlers;

import android.util.Log;
import android.view.View;

import app.controller.AppController;
import tv.ip.my.activities.MyVideoActivity;

public class VideoStopRecordClickListener implements View.OnClickListener {

    public final MyVideoActivity activity;

    public VideoStopRecordClickListener(MyVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (AppController.debugLogging) {
            Log.d("CLOUDSTREAMLOG", "clsStopRecord");
        }

        activity.setRecordControlsEnabled(false);
        activity.cloudRecorder.stopRecording(false, new RecordStopCallback(activity));
    }
}
