/*
 * Selects the last row of the media library list, using the adapter's count at the moment it runs;
 * with an empty adapter the position passed is -1.
 */
package app.ui.handlers;

import tv.ip.my.activities.MyMediaLibraryListActivity;

public class ScrollToEndRunnable implements Runnable {

    public final MyMediaLibraryListActivity activity;

    public ScrollToEndRunnable(MyMediaLibraryListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.listView.setSelection(this.activity.adapter.getCount() - 1);
    }
}
