package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyVideoActivity;

public class VideoToggleClickListener2 implements View.OnClickListener {

    public final MyVideoActivity activity;

    public VideoToggleClickListener2(MyVideoActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        // Shows the overlay while overlayShown is false. Otherwise it hides the overlay.
        if (!activity.overlayShown) {

            activity.showOverlay(false);

        } else {

            activity.hideOverlay();
        }
    }
}
