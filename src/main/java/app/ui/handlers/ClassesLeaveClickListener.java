/*
 * Positive-button handler for a dialog shown by ClassesActivity: whichever button index arrives,
 * the click makes the activity leave the class through exitClass.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity;

public class ClassesLeaveClickListener implements DialogInterface.OnClickListener {

    private final ClassesActivity activity;

    public ClassesLeaveClickListener(ClassesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.exitClass();
    }
}
