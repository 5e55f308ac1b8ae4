package app.ui.handlers;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import b.h.c.a_2;

import com.google.android.material.tabs.TabLayout;

import app.controller.AppController;
import app.chat.room.ChatFragment;
import tv.ip.aulaam.R;
import tv.ip.my.activities.ClassesActivity;

public class ClassesTabListener implements TabLayout.d_2 {

    public final ClassesActivity activity;

    public ClassesTabListener(ClassesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(TabLayout.g_2 tab) {
        // Tabs without a custom view skip tinting here and below.
        View customView = tab.f;
        if (customView != null) {
            this.activity.getResources().getInteger(R.integer.tab_alpha);
            ((ImageView) customView.findViewById(R.id.tabIcon)).setColorFilter(a_2.b(this.activity, R.color.tool_bar_button_color));
        }
    }

    @Override
    public void b(TabLayout.g_2 tab) {
        // A null tab is ignored before any activity state changes.
        if (tab == null) {
            return;
        }

        tab.b();
        // The chat keyboard is hidden and selection mode ended before the pager moves.
        if (this.activity.chatFragment != null) {
            ((ChatFragment) this.activity.chatFragment).hideKeyboard();
            ((ChatFragment) this.activity.chatFragment).setSelectionMode(false);
        }

        if (this.activity.viewPager != null) {
            this.activity.viewPager.v(tab.e, true);
        }

        if (AppController.debugLogging) {
            Log.d("ClassesActivity", "onTabSelected: " + tab.e);
        }

        this.activity.handleTabChange();
        ClassesActivity classesActivity;

        // The tip is hidden on every call while showTip is set; only the ordinal 1 case shows it
        // again.
        if (this.activity.showTip) {
            classesActivity = this.activity;
            if (classesActivity.tipView != null) {
                classesActivity.tipView.setVisibility(View.GONE);
            }
        }

        // Switches on ordinal, so reordering TabType constants changes which branch runs.
        switch (ClassesActivity.TabType.fromTag(tab.a).ordinal()) {
            case 1:
                this.activity.firstTabBadgeCount = 0;
                this.activity.updateBadges();
                classesActivity = this.activity;
                if (classesActivity.showTip) {
                    View overlay = classesActivity.tipView;
                    if (overlay != null) {
                        overlay.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2:
                this.activity.secondTabBadgeCount = 0;
                // Two separate checks can each call resumeStream; both skip while muted.
                if (this.activity.controller.hasCSuffix() && (this.activity.controller.isInChannel() || this.activity.controller.isCallActive())) {
                    if (!this.activity.controller.isMuted) {
                        this.activity.resumeStream();
                    }
                }
                this.activity.updateBadges();
                // Reset after the first updateBadges, so only the second call reflects it.
                this.activity.otherBadgeCount = 0;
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

        // The icon is tinted only after badges and stream state are updated.
        View customView = tab.f;
        if (customView != null) {
            ((ImageView) customView.findViewById(R.id.tabIcon)).setColorFilter(a_2.b(this.activity, R.color.accentColor));
        }
    }

    @Override
    public void c(TabLayout.g_2 tab) {
        // Unused
    }
}
