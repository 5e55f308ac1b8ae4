/*
 * Pauses the cloud recording by disabling the record controls and then sending a PAUSE action to
 * the cloud recorder, with VideoStopCallback handling the reply.
 */
package app.ui.handlers;

import android.util.Log;
import android.view.View;

import app.session.ConnectionAction;
import app.controller.AppController;
import tv.ip.my.activities.MyVideoActivity;

public class VideoPauseRecordClickListener implements View.OnClickListener {

    public final MyVideoActivity activity;

    public VideoPauseRecordClickListener(MyVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (AppController.debugLogging) {
            Log.d("CLOUDSTREAMLOG", "clsPauseRecord");
        }
        // The controls are disabled before the request, which blocks further taps while it is out.
        this.activity.setRecordControlsEnabled(false);
        this.activity.cloudRecorder.sendRecordAction(ConnectionAction.PAUSE, new VideoStopCallback(this.activity));
    }
}
