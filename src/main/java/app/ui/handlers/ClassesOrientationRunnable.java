/*
 * Runnable that, when run, sets ClassesActivity's requested orientation to
 * SCREEN_ORIENTATION_USER, so the user's rotation setting decides orientation again.
 */
package app.ui.handlers;

import android.content.pm.ActivityInfo;

import tv.ip.my.activities.ClassesActivity;

public class ClassesOrientationRunnable implements Runnable {

    private final ClassesActivity activity;

    public ClassesOrientationRunnable(ClassesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
