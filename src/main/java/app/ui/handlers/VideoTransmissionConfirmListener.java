/*
 * The confirm button of a dialog on the video screen; the click goes straight to the activity's
 * confirmDialog, whichever button fired.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyVideoActivity;

public class VideoTransmissionConfirmListener implements DialogInterface.OnClickListener {
  public final MyVideoActivity activity;
  public VideoTransmissionConfirmListener(MyVideoActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.confirmDialog();
  }
}
