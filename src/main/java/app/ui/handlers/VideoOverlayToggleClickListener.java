package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyVideoActivity;

public class VideoOverlayToggleClickListener implements View.OnClickListener {

    public final MyVideoActivity activity;

    public VideoOverlayToggleClickListener(MyVideoActivity activity) {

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
