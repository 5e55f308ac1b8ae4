package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupDialogDismissListener implements DialogInterface.OnClickListener {

    private final MyGroupProfileActivity activity;

    public GroupDialogDismissListener(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismisses the activity's currentDialog, not the clicked dialog, so the two are expected
        // to match.
        activity.currentDialog.dismiss();
    }
}
