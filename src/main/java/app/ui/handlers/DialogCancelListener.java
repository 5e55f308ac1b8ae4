/*
 * Dialog button handler that only dismisses its dialog; the activity passed to the constructor is
 * not kept.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyVideoActivity;

public class DialogCancelListener implements DialogInterface.OnClickListener {
    public DialogCancelListener(MyVideoActivity activity) {}

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
