/*
 * On a click, calls refresh on each non-null item in the activity's videoItems. A null or empty
 * list does nothing.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyVideoActivity;

public class VideoItemsRefreshClickListener implements View.OnClickListener {
    public final MyVideoActivity activity;

    public void onClick(View view) {
        if (null != activity.videoItems && !activity.videoItems.isEmpty()) {
            for (Object item : activity.videoItems) {
                if (null != item) {
                    // Each element must be a MyVideoActivity.VideoItem. Any other type throws
                    // ClassCastException and stops the loop.
                    MyVideoActivity.VideoItem videoItem = (MyVideoActivity.VideoItem) item;
                    videoItem.refresh();
                }
            }
        }
    }

    public VideoItemsRefreshClickListener (MyVideoActivity activity) {
		this.activity = activity;
    }
}
