/*
 * Dialog button handler for MyGroupProfileActivity that closes the activity's revokeDialog field;
 * revokeDialog must already be set when this runs, because it is used without a null check.
 */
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
        // Dismisses the revoke dialog that GroupRevokeLinkClickListener keeps in the activity.
        activity.revokeDialog.dismiss();
    }
}
