package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity;

/**
 * Abort button of the transmission dialog: cancels the dialog, then asks again for the local
 * channel's transmission.
 */
public class ClassesAbortListener implements DialogInterface.OnClickListener {

    private final ClassesActivity activity;

    public ClassesAbortListener(ClassesActivity activity) {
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
