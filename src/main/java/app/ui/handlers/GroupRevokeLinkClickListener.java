package app.ui.handlers;

import android.app.AlertDialog;
import android.view.View;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * This class handles the "Revoke Link" button click in the MyGroupProfileActivity.
 *
 * This class implements the OnClickListener interface and handles the click event by showing a dialog asking the user if they want to revoke the group link.
 *
 */
public class GroupRevokeLinkClickListener implements View.OnClickListener {

    public final MyGroupProfileActivity.GroupProfileAdapter parent;

    public GroupRevokeLinkClickListener(MyGroupProfileActivity.GroupProfileAdapter holder) {

        parent = holder;
    }

    @Override
    public void onClick(View v) {

        // The dialog is stored in the activity's revokeDialog. Yes and Cancel each get their own
        // listener, and both listeners receive the activity.
        parent.activity.revokeDialog = new AlertDialog.Builder(parent.activity)
                .setMessage(R.string.group_revoke_link_msg)
                .setPositiveButton(R.string.yes, new GroupRevokeClickListener(parent.activity))
                .setNegativeButton(R.string.cancel, new GroupDialogDismissListener(parent.activity))
                .show();
    }
}
