/*
 * Keeps the video screen's tabs in step with selection. A selected tab's icon takes the accent
 * color and an unselected one the toolbar button color. Each selection resets the chat, moves the
 * view pager, refreshes the tabs and hides the tab overlay. It then runs per-type work chosen by
 * the ordinal of the tab's type: badge resets with possible stream resumes, auto-opening a lone
 * class, or showing the overlay again. Reselecting a tab does nothing.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import app.chat.room.ChatPresenter;
import app.chat.room.ClassesListFragment;
import app.controller.AppController;
import app.model.ClassItem;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyVideoActivity;
import shared.util.text.format.StringUtils;

/**
 * Tab selection listener of the video screen.
 */
public class VideoTabSelectedListener implements TabLayout.OnTabSelectedListener {

    public final MyVideoActivity activity;

    public VideoTabSelectedListener(MyVideoActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

        // Tabs without a custom view keep their color. A custom view must hold an ImageView with
        // id tabIcon.
        if (tab.getCustomView() != null) {

            activity.getResources().getInteger(R.integer.tab_alpha);

            ((ImageView) tab.getCustomView().findViewById(R.id.tabIcon)).setColorFilter(
                    ContextCompat.getColor(activity, R.color.tool_bar_button_color));
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        if (tab == null) {

            return;
        }

        tab.select();

        // Every tab switch resets the chat and disables its input. When chatList is non-null it
        // must be a ChatPresenter.
        if (activity.chatList != null) {

            ((ChatPresenter) activity.chatList).resetChat();
            ((ChatPresenter) activity.chatList).setInputEnabled(false);
        }

        if (activity.viewPager != null) {

            // The tab position is used as the pager page index, so tabs and pages must be in the
            // same order.
            activity.viewPager.setCurrentItem(tab.getPosition(), true);
        }

        if (AppController.debugLogging) {

            StringUtils.logInt(StringUtils.builder("onTabSelected: "), tab.getPosition(), "MyVideoActivity");
        }

        // refreshTabs runs before the per-type switch, so the badge updates below come after it.
        activity.refreshTabs();

        if (activity.tabOverlayEnabled) {

            if (activity.tabOverlay != null) {

                activity.tabOverlay.setVisibility(View.GONE);
            }
        }

        // The switch compares enum ordinals, so reordering TabType constants changes which branch
        // a tab runs.
        MyVideoActivity.TabType tabType = MyVideoActivity.TabType.fromTag(tab.getTag());

        // Tab types are matched by their position in the enum
        switch (tabType.ordinal()) {

            case 2:

                // Ordinal 2 resets pollBadgeCount and later matchBadgeCount. Each of the two checks can
                // resume the stream, but only when not muted, and each is followed by
                // updateBadges.
                activity.pollBadgeCount = 0;

                // The first resume needs hasCSuffix, then being in the channel or in an active
                // call, and then not muted.
                if (activity.appController.hasCSuffix()) {

                    if (activity.appController.isInChannel() || activity.appController.isCallActive()) {

                        if (!activity.appController.isMuted) {

                            activity.resumeStream();
                        }
                    }
                }

                activity.updateBadges();

                activity.matchBadgeCount = 0;

                // The second resume needs a special account, an active call or the speaker off,
                // plus not muted. With an active call and no mute, both checks pass and
                // resumeStream runs twice on one selection.
                if (activity.appController.isSpecialAccount() || activity.appController.isCallActive()
                        || !activity.appController.isSpeakerOn) {

                    if (!activity.appController.isMuted) {

                        activity.resumeStream();
                    }
                }

                activity.updateBadges();

                break;

            case 5:

                // listFragment must be a ClassesListFragment or null here, or the cast throws.
                ClassesListFragment classesListFragment = (ClassesListFragment) activity.listFragment;

                if (classesListFragment != null) {

                    // Auto-open applies only when the fragment type is 3. The item opened comes
                    // from contactsManager's classes, while the count of 1 is taken from the
                    // fragment's own classes list.
                    if (3 == classesListFragment.type) {

                        boolean singleClass = !classesListFragment.pendingAutoOpen
                                && classesListFragment.chatRoomFragment == null
                                && classesListFragment.classes.size() == 1;

                        if (singleClass) {

                            ClassItem item = classesListFragment.appController
                                    .contactsManager.getClasses().get(0);
                            classesListFragment.openChatRoom(item);
                        }
                    }

                    // pendingAutoOpen becomes true after the check whatever the type. So a first
                    // selection with one class opens it, and later selections skip auto-open while
                    // the flag stays true.
                    classesListFragment.pendingAutoOpen = true;
                }

                break;

            case 1:

                // Ordinal 1 resets chatBadgeCount and shows the tab overlay again, undoing the hide
                // done above for every selection.
                activity.chatBadgeCount = 0;
                activity.updateBadges();

                if (activity.tabOverlayEnabled) {

                    if (activity.tabOverlay != null) {

                        activity.tabOverlay.setVisibility(View.VISIBLE);
                    }
                }

                break;
            // Ordinals other than 1, 2 and 5 only get the common work done above and the icon
            // color below.
            default:

                break;
        }

        // The accent color is applied last, after the per-type work.
        if (tab.getCustomView() != null) {

            ((ImageView) tab.getCustomView().findViewById(R.id.tabIcon)).setColorFilter(
                    ContextCompat.getColor(activity, R.color.accentColor));
        }
    }
}
