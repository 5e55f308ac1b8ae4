/*
 * Click handler that expands the top area of MyVideoActivity. It records the shown state in the
 * controller, shows the top and tab views, enables paging and hides the collapsed bar. It clears
 * the hidden flag on the activity and its chat presenter, rebuilds the split layout for the
 * current orientation, and swaps the show-top button for the hide-top button.
 */
package app.ui.handlers;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.chat.room.ChatPresenter;
import app.controller.AppController;
import app.model.ChatListView;
import tv.ip.my.activities.MyVideoActivity;

public class ShowTopViewClickListener implements View.OnClickListener {
    public final MyVideoActivity activity;

    public ShowTopViewClickListener(MyVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        activity.controller.setTopViewShown(true);
        if (AppController.debugLogging) {
            Log.d("RESIZELOG", "hideTopView");
        }
        activity.topView.setVisibility(View.VISIBLE);
        activity.tabsView.setVisibility(View.VISIBLE);
        activity.viewPager.setPagingEnabled(true);
        activity.collapsedBar.setVisibility(View.GONE);
        // The floating view reappears only when it is enabled, present and the chat tab is
        // selected.
        if (activity.floatingViewEnabled && activity.floatingView != null && activity.isTabSelected(MyVideoActivity.Tab.CHAT)) {
            activity.floatingView.setVisibility(View.VISIBLE);
        }
        activity.topViewHidden = false;
        ChatListView chatView = activity.chatView;
        if (chatView != null) {
            ((ChatPresenter) chatView).topViewHidden = false;
        }

        // In landscape the panes sit side by side with zero width and weights 4:5, so the top view
        // gets 4/9 of the width.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.splitLayout.setOrientation(LinearLayout.HORIZONTAL);

            activity.topView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4f));
            activity.bottomView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 5f));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)activity.headerView.getLayoutParams();
            // The 24 dp margin is turned into pixels with the display density: at density 2.0 it
            // is 48 px. The cast needs the header's parent to give RelativeLayout params.
            params.setMargins(0,(int) (24*activity.getResources().getDisplayMetrics().density),0,0);
            activity.headerView.setLayoutParams(params);
        }
        else {
            activity.splitLayout.setOrientation(LinearLayout.VERTICAL);

            // In portrait the panes stack with zero height and weights 2.2:4, giving the top view
            // about 35% of the height (2.2/6.2).
            activity.topView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.2f));
            activity.bottomView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 4f));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)activity.headerView.getLayoutParams();
            // The portrait header margin is 48 dp, so at density 2.0 it is 96 px.
            params.setMargins(0,(int) (48*activity.getResources().getDisplayMetrics().density),0,0);
            activity.headerView.setLayoutParams(params);

            activity.updatePortraitLayout();
        }
        activity.hideTopButton.setVisibility(View.VISIBLE);
        activity.showTopButton.setVisibility(View.GONE);
    }
}
