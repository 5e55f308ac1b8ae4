/*
 * A dialog button that ignores the dialog and which button fired, and simply calls proceed on the
 * activity it holds.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity;

public class ClassesGoListener implements DialogInterface.OnClickListener {
  public final ClassesActivity activity;
  public ClassesGoListener(ClassesActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.proceed();
  }
}
