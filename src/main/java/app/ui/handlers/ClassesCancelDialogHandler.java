/*
 * A dialog button handler that only cancels the dialog it belongs to; it keeps no reference to the
 * activity it is built with.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity;

public class ClassesCancelDialogHandler implements DialogInterface.OnClickListener {
  public ClassesCancelDialogHandler(ClassesActivity activity) {
    // Activity parameter is passed but not used
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
