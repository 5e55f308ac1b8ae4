/*
 * Hides the classes screen's top view and brings back the list, the tabs, view pager paging and,
 * when allowed, the chat. It then sizes the list and chat containers by weight for the current
 * orientation. It reads and writes the activity's public fields directly, and the views other than
 * chatView and chatList are used without null checks, so they must exist before the first click.
 */
package app.ui.handlers;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import app.controller.AppController;
import tv.ip.my.activities.ClassesActivity;

public class ClassesTopViewClickListener implements View.OnClickListener {

    public final ClassesActivity activity;

    public ClassesTopViewClickListener(ClassesActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        activity.appController.setVideoRx(true);

        if (AppController.debugLogging) {

            Log.d("RESIZELOG", "hideTopView");
        }

        activity.listContainer.setVisibility(View.VISIBLE);
        activity.tabsView.setVisibility(View.VISIBLE);
        activity.viewPager.setPagingEnabled(true);
        activity.topView.setVisibility(View.GONE);

        // The chat view is made visible only when the room has a chat, the view exists and the
        // chat tab is active. Otherwise its visibility is left as it was.
        if (activity.hasChatRoom && activity.chatView != null) {

            if (activity.isTabActive(ClassesActivity.TabType.CHAT)) {

                activity.chatView.setVisibility(View.VISIBLE);
            }
        }

        activity.chatFullscreen = false;

        if (activity.chatList != null) {

            activity.chatList.autoScroll = false;
        }

        // Both containers get zero size along the split axis, so space is shared by weight. In
        // landscape the list gets 4 of 9 parts of the width and the chat 5. In portrait the list
        // gets 2.2 of 6.2 parts of the height and the chat 4.
        if (activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {

            activity.rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            activity.listContainer.setLayoutParams(
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4.0f));

            activity.chatContainer.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 5.0f));

        } else {

            activity.rootLayout.setOrientation(LinearLayout.VERTICAL);
            activity.listContainer.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.2f));
            activity.chatContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 4.0f));

            // Only the portrait branch calls resetLayout, and it runs after the new weights are
            // set.
            activity.resetLayout();
        }

        // The expand and collapse buttons swap, so once the top view is hidden only expand is
        // offered.
        activity.expandButton.setVisibility(View.VISIBLE);
        activity.collapseButton.setVisibility(View.GONE);
    }
}
