/*
 * Click handler that hides the classes screen's tip view and clears showTip, so later chat tab
 * selections no longer show the tip again.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.ClassesActivity;

public class ClassesOverlayCloseListener implements View.OnClickListener {

    public final ClassesActivity activity;

    public ClassesOverlayCloseListener(ClassesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        View overlay = activity.tipView;
        // When tipView is null nothing changes, and showTip also stays as it was.
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
            activity.showTip = false;
        }
    }
}
