/*
 * Click handler that collapses the top area of MyVideoActivity. It records the hidden state in the
 * controller, hides the top, tab and floating views, and stops paging. It then swaps the hide-top
 * button for the collapsed bar and the show-top button, and sets the hidden flag on the activity
 * and its chat view.
 */
package app.ui.handlers;

import android.util.Log;
import android.view.View;

import app.chat.room.ChatPresenter;
import app.controller.AppController;
import app.model.ChatListView;
import tv.ip.my.activities.MyVideoActivity;

public class HideTopViewClickListener implements View.OnClickListener {
    public final MyVideoActivity activity;

    public HideTopViewClickListener(MyVideoActivity app) {
        activity = app;
    }

    @Override
    public void onClick(View v) {

        activity.controller.setTopViewShown(false);
        if (AppController.debugLogging) {
            Log.d("RESIZELOG", "hideTopView");
        }
        activity.topView.setVisibility(View.GONE);
        activity.tabsView.setVisibility(View.GONE);
        activity.viewPager.setPagingEnabled(false);
        activity.collapsedBar.setVisibility(View.VISIBLE);
        if (activity.floatingViewEnabled) {
            View floatingView = activity.floatingView;
            if (floatingView != null) {
                floatingView.setVisibility(View.GONE);
            }
        }
        activity.hideTopButton.setVisibility(View.GONE);
        activity.showTopButton.setVisibility(View.VISIBLE);
        activity.topViewHidden = true;
        ChatListView chatView = activity.chatView;
        // The chat view is cast to ChatPresenter, so any ChatListView set here must be one.
        if (chatView != null) {
            ((ChatPresenter) chatView).topViewHidden = true;
        }
    }
}
