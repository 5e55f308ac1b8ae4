/*
 * Ties a view click to the MyVideoActivity given at construction, which the static action handler
 * receives as its only argument.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyVideoActivity;

public class VideoActionClickListener implements View.OnClickListener {
    public final MyVideoActivity activity;

    public void onClick(View view) {
        // All handling is in MyVideoActivity.handleActionClick; VideoCollapsedActionClickListener
        // does the same.
        MyVideoActivity.handleActionClick(activity);
    }

    public VideoActionClickListener (MyVideoActivity activity) {
		this.activity = activity;
    }
}
