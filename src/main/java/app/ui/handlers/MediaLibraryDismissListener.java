/*
 * A dialog button that only dismisses the dialog it sits in, so dismiss listeners run but no
 * cancel listener does.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaLibraryDismissListener implements DialogInterface.OnClickListener {
  public MediaLibraryDismissListener(MyMediaLibraryListActivity activity) {
    // Activity parameter is passed but not used
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
