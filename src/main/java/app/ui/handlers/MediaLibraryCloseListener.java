/*
 * A dialog button handler for the media library list that dismisses its dialog without cancelling
 * it, so no cancel listener runs.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaLibraryCloseListener implements DialogInterface.OnClickListener {
  public MediaLibraryCloseListener(MyMediaLibraryListActivity activity) {
    // Activity parameter is passed but not used
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
