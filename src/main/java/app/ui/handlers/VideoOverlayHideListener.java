package app.ui.handlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;

import app.controller.AppController;
import tv.ip.my.activities.MyVideoActivity;

public class VideoOverlayHideListener extends AnimatorListenerAdapter {

    public final MyVideoActivity activity;

    public VideoOverlayHideListener(MyVideoActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {

        super.onAnimationEnd(animation);

        if (AppController.debugLogging) {

            Log.d("ADLOG", "hideOverlay: onAnimationEnd");
        }

        // This runs after the hide animation ends, so the overlay stays visible while it animates
        // out. overlayShown is cleared only at this point.
        activity.overlayView.setVisibility(View.GONE);

        activity.overlayShown = false;
    }
}
