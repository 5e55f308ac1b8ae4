/*
 * Finishes hiding the classes screen overlay once its hide animation ends, by setting the view to
 * GONE and clearing overlayVisible.
 */
package app.ui.handlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;

import app.controller.AppController;
import tv.ip.my.activities.ClassesActivity;

public class OverlayHideAnimatorListener extends AnimatorListenerAdapter {

    public final ClassesActivity activity;

    public OverlayHideAnimatorListener(ClassesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (AppController.debugLogging) {
            Log.d("ADLOG", "hideOverlay: onAnimationEnd");
        }

        // Both steps wait for the animation to end, so the overlay stays on screen during the
        // animation and overlayVisible stays true until then.
        this.activity.overlayView.setVisibility(View.GONE);
        this.activity.overlayVisible = false;
    }
}
