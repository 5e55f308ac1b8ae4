/*
 * On a click, calls refresh on each non-null item in the ClassesActivity's videoItems. A null or
 * empty list does nothing.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.ClassesActivity;
import tv.ip.my.activities.MyVideoActivity;

public class ClassesItemsRefreshClickListener implements View.OnClickListener {
    public final ClassesActivity activity;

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

    public ClassesItemsRefreshClickListener (ClassesActivity activity) {
        this.activity = activity;
    }
}
