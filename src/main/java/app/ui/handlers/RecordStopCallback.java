/*
 * Handles the reply to stopping a cloud recording. On success it hides the recording indicator,
 * stops the record timer, builds a label from the short date, the time and the room name, and asks
 * the cloud recorder to save the file, with RecordFinishedCallback handling the save. On error it
 * shows a toast and hides the indicator.
 */
package app.ui.handlers;

import android.widget.Toast;

import java.text.DateFormat;
import java.util.Locale;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyVideoActivity;

public class RecordStopCallback implements OperationListener {

    public final MyVideoActivity activity;

    public RecordStopCallback(MyVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object o) {
        String audioFileURL = (String) o;
        this.activity.showRecordingIndicator(false);
        this.activity.recordTimerHandler.removeCallbacks(this.activity.recordTimerRunnable);

        MyVideoActivity videoActivity = this.activity;

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // Example: in 24-hour format the time reads 14:05:09, otherwise 02:05:09 PM; the room name
        // follows it.
        String timeFormat = android.text.format.DateFormat.is24HourFormat(videoActivity) ? "HH:mm:ss" : "hh:mm:ss a";
        String recordDate = String.format("%s %s %s", dateFormat.format(Long.valueOf(System.currentTimeMillis())), android.text.format.DateFormat.format(timeFormat, System.currentTimeMillis()), videoActivity.roomName);

        videoActivity.cloudRecorder.saveRecording(
                audioFileURL,
                recordDate,
                videoActivity.recordDuration,
                new RecordFinishedCallback(videoActivity, audioFileURL)
        );

        // The duration is reset only after being passed to saveRecording, so the save gets the
        // full value.
        this.activity.recordDuration = 0L;
    }

    @Override
    public void onError(ApiError error) {
        Toast.makeText(this.activity, error.message, Toast.LENGTH_SHORT).show();
        this.activity.showRecordingIndicator(false);
    }
}
