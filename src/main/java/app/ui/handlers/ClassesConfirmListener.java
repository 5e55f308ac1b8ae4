/*
 * The confirm button of a dialog: it marks the activity as having asked to transmit, then requests
 * transmission for the local channel with both boolean arguments set to true.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity;

public class ClassesConfirmListener implements DialogInterface.OnClickListener {
  public final ClassesActivity activity;
  public ClassesConfirmListener(ClassesActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.transmissionRequested = true;
    activity.appController.requestTransmission(activity.appController.localChannelName(), true, true);
  }
}
