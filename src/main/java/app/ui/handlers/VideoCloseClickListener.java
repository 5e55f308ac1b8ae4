/*
 * Dialog button handler that makes MyVideoActivity leave the video through exitVideo, whichever
 * button index was pressed.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyVideoActivity;

public class VideoCloseClickListener implements DialogInterface.OnClickListener {

    private final MyVideoActivity activity;

    public VideoCloseClickListener(MyVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.exitVideo();
    }
}
