/*
 * Click handler that hides MyVideoActivity's overlay and clears overlayShown; when no overlay view
 * exists it does nothing, so the flag is cleared only when the view is hidden.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyVideoActivity;

public class VideoOverlayCloseListener implements View.OnClickListener {

    private final MyVideoActivity activity;

    public VideoOverlayCloseListener(MyVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.overlayView != null) {
            activity.overlayView.setVisibility(View.GONE);
            activity.overlayShown = false;
        }
    }
}
