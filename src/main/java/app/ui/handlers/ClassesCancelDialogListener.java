/*
 * A button listener that closes its dialog by cancelling it, so any cancel listener set on that
 * dialog also runs, and no activity state changes.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity;

public class ClassesCancelDialogListener implements DialogInterface.OnClickListener {
  public ClassesCancelDialogListener(ClassesActivity activity) {
    // Activity parameter is passed but not used
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
