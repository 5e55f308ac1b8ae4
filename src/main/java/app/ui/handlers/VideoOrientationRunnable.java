/*
 * Runnable that returns MyVideoActivity to user-chosen orientation, but only while
 * orientationLocked is false; with the lock set, running it leaves the current orientation request
 * unchanged.
 */
package app.ui.handlers;

import android.content.pm.ActivityInfo;

import tv.ip.my.activities.MyVideoActivity;

public class VideoOrientationRunnable implements Runnable {

    private final MyVideoActivity activity;

    public VideoOrientationRunnable(MyVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.orientationLocked) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }
}
