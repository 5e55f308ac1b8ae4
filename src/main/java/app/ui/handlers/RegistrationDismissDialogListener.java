/*
 * Only closes the dialog on a button press. The registration activity argument is not kept.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyRegistrationActivity;

public class RegistrationDismissDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    public RegistrationDismissDialogListener(MyRegistrationActivity activity) {

    }
}
