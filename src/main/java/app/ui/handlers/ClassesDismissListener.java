/*
 * A dialog button handler that dismisses rather than cancels its dialog, so no cancel listener
 * fires; nothing else is done on click.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity;

public class ClassesDismissListener implements DialogInterface.OnClickListener {
  public ClassesDismissListener(ClassesActivity activity) {
    // Activity parameter is passed but not used
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
