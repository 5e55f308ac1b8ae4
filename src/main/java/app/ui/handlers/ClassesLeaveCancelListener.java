/*
 * Dialog button handler that dismisses the dialog for any button id; dismiss does not call cancel,
 * so a cancel listener is not notified.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity;

public class ClassesLeaveCancelListener implements DialogInterface.OnClickListener {
    public ClassesLeaveCancelListener(ClassesActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
