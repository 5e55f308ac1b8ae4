/*
 * Reacts to tab changes in the classes screen's TabLayout by tinting tab icons, moving the view
 * pager and updating badge, stream and tip state on the activity. A selected tab gets the accent
 * tint and an unselected one the toolbar button tint. Selecting a tab also hides the chat
 * keyboard, leaves selection mode and lets the activity handle the change, and then acts according
 * to the tab type. The listener keeps no state of its own; it only reads and writes fields of the
 * activity it was given.
 */
package app.ui.handlers;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import app.controller.AppController;
import tv.ip.aulaam.R;
import tv.ip.my.activities.ClassesActivity;

public class ClassesTabListener implements TabLayout.OnTabSelectedListener {

    public final ClassesActivity activity;

    public ClassesTabListener(ClassesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        View customView = tab.getCustomView();
        if (customView != null) {
            this.activity.getResources().getInteger(R.integer.tab_alpha);
            ((ImageView) customView.findViewById(R.id.tabIcon)).setColorFilter(ContextCompat.getColor(this.activity, R.color.tool_bar_button_color));
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab == null) {
            return;
        }

        tab.select();
        if (this.activity.chatFragment != null) {
            this.activity.chatFragment.hideKeyboard();
            this.activity.chatFragment.setSelectionMode(false);
        }

        if (this.activity.viewPager != null) {
            this.activity.viewPager.setCurrentItem(tab.getPosition(), true);
        }

        if (AppController.debugLogging) {
            Log.d("ClassesActivity", "onTabSelected: " + tab.getPosition());
        }

        this.activity.handleTabChange();

        // While showTip is set the tip is hidden on every selection, and the ordinal 1 branch
        // below shows it again, so it stays visible only on that tab.
        if (this.activity.showTip) {
            if (this.activity.tipView != null) {
                this.activity.tipView.setVisibility(View.GONE);
            }
        }

        // The branch comes from the ordinal of the tab type parsed from the tab's tag. Ordinal 1
        // clears the chat badge, and ordinal 2 clears the video and other badges and may resume
        // the stream; any other ordinal only gets the tint below.
        switch (ClassesActivity.TabType.fromTag(tab.getTag()).ordinal()) {
            case 1:
                this.activity.chatBadgeCount = 0;
                this.activity.updateBadges();
                if (this.activity.showTip) {
                    View overlay = this.activity.tipView;
                    if (overlay != null) {
                        overlay.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2:
                this.activity.videoBadgeCount = 0;
                // resumeStream runs only while isMuted is false, and here only when hasCSuffix
                // holds and the controller is in a channel or a call.
                if (this.activity.controller.hasCSuffix() && (this.activity.controller.isInChannel() || this.activity.controller.isCallActive())) {
                    if (!this.activity.controller.isMuted) {
                        this.activity.resumeStream();
                    }
                }
                this.activity.updateBadges();
                this.activity.otherBadgeCount = 0;
                // A second condition for resuming: a special account, an active call, or
                // isSpeakerOn being false.
                if (this.activity.controller.isSpecialAccount() || this.activity.controller.isCallActive() || !this.activity.controller.isSpeakerOn) {
                    if (!this.activity.controller.isMuted) {
                        this.activity.resumeStream();
                    }
                }
                this.activity.updateBadges();
                break;
            default:
                break;
        }

        View customView = tab.getCustomView();
        if (customView != null) {
            ((ImageView) customView.findViewById(R.id.tabIcon)).setColorFilter(ContextCompat.getColor(this.activity, R.color.accentColor));
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Unused
    }
}
