package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity;

/**
 * Abort button that only cancels the dialog and leaves the activity unchanged.
 */
public class ClassesAbortListener implements DialogInterface.OnClickListener {
  public ClassesAbortListener(ClassesActivity activity) {
    // Activity parameter is passed but not used
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
