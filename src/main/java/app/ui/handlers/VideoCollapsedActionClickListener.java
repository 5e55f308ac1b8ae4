/*
 * Forwards a click on the collapsed action view to MyVideoActivity.handleActionClick, passing the
 * activity it was built with.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyVideoActivity;

public class VideoCollapsedActionClickListener implements View.OnClickListener {
    public final MyVideoActivity activity;

    public void onClick(View view) {
        // Identical to VideoActionClickListener; both route to MyVideoActivity.handleActionClick.
        MyVideoActivity.handleActionClick(activity);
    }

    public VideoCollapsedActionClickListener (MyVideoActivity activity) {
		this.activity = activity;
    }
}
