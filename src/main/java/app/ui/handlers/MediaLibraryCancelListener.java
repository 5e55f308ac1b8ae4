/*
 * Dialog button handler that cancels its dialog, so any cancel listener set on it also runs; the
 * activity argument is not kept.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaLibraryCancelListener implements DialogInterface.OnClickListener {

    public MediaLibraryCancelListener(MyMediaLibraryListActivity activity) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
