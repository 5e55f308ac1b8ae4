package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyVideoActivity;

public class VideoTransmissionWithdrawListener implements DialogInterface.OnClickListener {

    private final MyVideoActivity activity;

    public VideoTransmissionWithdrawListener(MyVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Cancels the dialog, then withdraws the local channel's request; the last argument is true
        // only when nothing is flagged.
        dialog.cancel();
        activity.appController.requestTransmission(activity.appController.localChannelName(), false, !activity.appController.hasFlaggedItem());
    }
}
