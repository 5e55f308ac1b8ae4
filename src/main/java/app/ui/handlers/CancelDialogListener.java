/*
 * Dialog button handler that cancels the dialog whose button was clicked, whatever the button id.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyVideoActivity;

public class CancelDialogListener implements DialogInterface.OnClickListener {
    public CancelDialogListener(MyVideoActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
