package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyVideoActivity;

public class VideoItemsRefreshClickListener implements View.OnClickListener {
    public final MyVideoActivity activity;

    /**
     * Refreshes every non-null entry of activity.videoItems; a null or empty list does nothing.
     * Entries must be VideoItem, or the cast throws.
     */
    public void onClick(View view) {
        if (null != activity.videoItems && !activity.videoItems.isEmpty()) {
            for (Object _obj : activity.videoItems) {
                if (null != _obj) {
                    MyVideoActivity.VideoItem videoItem = (MyVideoActivity.VideoItem) _obj;
                    videoItem.refresh();
                }
            }
        }
    }

    public VideoItemsRefreshClickListener (MyVideoActivity activity) {
		this.activity = activity;
    }
}
