/*
 * Runs one class's screen for the channel in EXTRA_CHANNEL. onCreate makes it the controller's
 * current channel, wires each button to its handler class, builds a pager of two list pages
 * (members, channels) with matching CHAT and VIDEO tabs, and embeds the room chat fragment.
 * updateViews redraws title, favourite, topic mark, operator button and pages, and also runs
 * whenever the controller reports contact changes between onStart and onStop. Connection events
 * raise the chat badge and switch the transmission mode; the public fields and methods are what
 * the handler classes read and call.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.chat.client.core.DataChangeListener;
import app.chat.client.db.ApiHelper;
import app.chat.room.ChatPresenter;
import app.chat.room.RoomChatFragment;
import app.chat.room.TimeSettingsFragment;
import app.controller.AppController;
import app.model.CallInfo;
import app.model.ChatListView;
import app.model.ClassItem;
import app.model.FavoriteInfo;
import app.ui.handlers.ChannelAdminDialogListener;
import app.ui.handlers.ClassesActionClickListener;
import app.ui.handlers.ClassesCancelDialogHandler;
import app.ui.handlers.ClassesMemberComparator;
import app.ui.handlers.ClassesConversationClickListener;
import app.ui.handlers.ClassesLeaveClickListener;
import app.ui.handlers.ClassesLeaveCancelListener;
import app.ui.handlers.ClassesFavoriteCallback;
import app.ui.handlers.ClassesHelpClickListener;
import app.ui.handlers.ClassesHideTopViewListener;
import app.ui.handlers.ClassesInfoClickListener;
import app.ui.handlers.ClassesItemsRefreshClickListener;
import app.ui.handlers.ClassesOrientationRunnable;
import app.ui.handlers.ClassesOverlayCloseListener;
import app.ui.handlers.ClassesRefreshClickListener;
import app.ui.handlers.ClassesCollapsedActionClickListener;
import app.ui.handlers.ClassesTabListener;
import app.ui.handlers.ClassesToggleClickListener;
import app.ui.handlers.ClassesTopViewClickListener;
import app.ui.handlers.FavoriteToggleClickListener;
import app.ui.handlers.ItemSortComparator;
import app.ui.handlers.OverlayHideAnimatorListener;
import app.ui.handlers.TransmissionClickListener;
import app.ui.handlers.SubscribeToggleClickListener;
import platform.client.common.activities.BaseActivity;
import platform.client.common.control.ConnectionListener;
import platform.client.common.util.Event;
import tv.ip.aulaam.R;
import tv.ip.my.util.PagingViewPager;

/**
 * A class's screen, opened from the classes tab with EXTRA_CHANNEL: the class's room chat (below,
 * while the chat tab is on), its members and its live channels (the tabs' pages), the user's camera
 * transmission, the room's push topic, the favourite, sharing its link, the room's password (for
 * its operators), and the layout controls (collapse the upper part, the class's video, the tip).
 */
public class ClassesActivity extends BaseActivity implements ChatPresenter.Delegate {

    /** The request code of the class screen. */
    public static final int REQUEST_ID = 11;

    /** The tabs, by their tags; the ordinal is what the tab listener switches on. */
    public enum TabType {
        /**
         * NONE takes ordinal 0, so tab and page indices are ordinal minus one: CHAT is index 0,
         * VIDEO index 1.
         */
        NONE,
        CHAT,
        VIDEO;

        /**
         * Matches the tag that addTab sets, which is the enum's name; any other tag, null
         * included, gives NONE.
         */
        public static TabType fromTag(Object tag) {
            for (TabType type : values()) {
                if (type.name().equals(tag)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    public final AppController appController = controller;
    public String channelId;
    public AlertDialog dialog;
    /** The room's time, set beside its password in the operator's dialog. */
    public TimeSettingsFragment roomTime;
    public ClassesFavoriteCallback favoriteListener;

    public ImageView favoriteButton, subscribeIcon, conversationIcon, inboxIcon, transmitButton;
    public View topView, listContainer, chatContainer, collapsedBar, floatingView, tipView, overlayView, adminButton;
    public View hideTopButton, showTopButton, expandButton, collapseButton;
    public TabLayout tabsView;
    public LinearLayout rootLayout;
    public PagingViewPager viewPager;
    /** The room chat, under each name the handlers use. */
    public RoomChatFragment chatFragment;
    public ChatPresenter chatList;
    public ChatListView chatView;

    public boolean hasChatRoom, chatFullscreen, floatingViewEnabled, topViewHidden, topVisible;
    public boolean showTip = true, overlayVisible = true;
    /**
     * transmitting follows the mode in setTxMode; txRequested is set by startTransmission and
     * recomputed by setTxMode.
     */
    public boolean transmitting, txRequested, transmissionRequested;
    /**
     * The VIDEO tab's badge shows videoBadgeCount plus otherBadgeCount; the CHAT tab's shows
     * chatBadgeCount alone.
     */
    public int chatBadgeCount, videoBadgeCount, otherBadgeCount;
    /** The tabs' pages (MyVideoActivity.VideoItem). */
    public final List<Object> videoItems = new ArrayList<>();
    public MyVideoActivity.TxMode txMode = MyVideoActivity.TxMode.NONE;

    /**
     * Main-thread handler for the delayed overlay fade and the posted orientation reset; onDestroy
     * removes everything still queued on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Added in onStart and removed in onStop, so contact updates redraw the screen only while it
     * is started.
     */
    final DataChangeListener classesListener = new DataChangeListener() {
        @Override
        public void onContactsUpdated() {
            updateViews();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classes);
        channelId = getIntent().getStringExtra("EXTRA_CHANNEL");
        // Makes this class the controller's current channel; onResume sets it again when the
        // screen returns to the front.
        controller.channelId = channelId;
        controller.userJid = controller.localChannelName();
        controller.contactsManager.updateRoom(channelId);
        favoriteListener = new ClassesFavoriteCallback(this, controller.getChannelBaseName());

        // click finds the view, sets its listener and returns it as the field's type; these
        // returned views are the ones updateViews, setTxMode and the layout methods change later.
        transmitButton = click(R.id.btn_transmit, new TransmissionClickListener(this));
        subscribeIcon = click(R.id.btn_subscribe, new SubscribeToggleClickListener(this));
        favoriteButton = click(R.id.btn_favorite, new FavoriteToggleClickListener(this));
        conversationIcon = click(R.id.btn_conversations, new ClassesConversationClickListener(this));
        inboxIcon = findViewById(R.id.img_inbox);
        click(R.id.btn_help, new ClassesHelpClickListener(this));
        click(R.id.btn_info, new ClassesInfoClickListener(this));
        click(R.id.btn_refresh, new ClassesRefreshClickListener(this));
        click(R.id.btn_items_refresh, new ClassesItemsRefreshClickListener(this));
        click(R.id.btn_leave, new ClassesActionClickListener(this));
        click(R.id.btn_leave_collapsed, new ClassesCollapsedActionClickListener(this));
        click(R.id.btn_tip_close, new ClassesOverlayCloseListener(this));
        adminButton = click(R.id.btn_admin, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdminDialog();
            }
        });
        hideTopButton = click(R.id.btn_hide_top, new ClassesHideTopViewListener(this));
        showTopButton = click(R.id.btn_show_top, new ClassesTopViewClickListener(this));
        // The top view itself and the show-top button share the same kind of listener, as do the
        // expand and collapse buttons below.
        topView = click(R.id.top_view, new ClassesTopViewClickListener(this));
        expandButton = click(R.id.btn_expand, new ClassesToggleClickListener(this));
        collapseButton = click(R.id.btn_collapse, new ClassesToggleClickListener(this));
        listContainer = findViewById(R.id.list_container);
        chatContainer = findViewById(R.id.chat_container);
        rootLayout = findViewById(R.id.root_layout);
        collapsedBar = findViewById(R.id.collapsed_bar);
        floatingView = findViewById(R.id.floating_view);
        tipView = findViewById(R.id.tip_view);
        overlayView = findViewById(R.id.overlay_view);
        tabsView = findViewById(R.id.class_tabs);
        viewPager = findViewById(R.id.class_pager);

        // Page order must match tab order (members first, under CHAT), and onContactChanged
        // refreshes index 0 expecting the members page there.
        videoItems.add(new MembersPage());
        videoItems.add(new ChannelsPage());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return videoItems.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                // Each page object is the ListPage itself and its view is its ListView, so a view
                // belongs to a page exactly when it is that page's list.
                return view == ((ListPage) page).list;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A page keeps one ListView for its life: added here, removed in destroyItem and
                // never rebuilt, so its adapter content survives paging away.
                container.addView(((ListPage) videoItems.get(position)).list);
                return videoItems.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                container.removeView(((ListPage) page).list);
            }
        });
        // Added in the same order as the pages, so tab index equals page index.
        addTab(TabType.CHAT, R.drawable.classes_ic_tab_chat);
        addTab(TabType.VIDEO, R.drawable.classes_ic_tab_video);
        tabsView.addOnTabSelectedListener(new ClassesTabListener(this));
        // Selects the tab at the swiped-to position; getTabAt finds one because there are two tabs
        // and two pages.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabsView.getTabAt(position).select();
            }
        });

        // First creation only, since after re-creation the fragment manager restores the fragment.
        // commitNow, not commit, so findFragmentById just below finds it in this same pass.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.chat_container, RoomChatFragment.newInstance(2, channelId)).commitNow();
        }
        chatFragment = (RoomChatFragment) getSupportFragmentManager().findFragmentById(R.id.chat_container);
        // The one fragment serves as presenter and as chat list view.
        chatList = chatFragment;
        chatView = chatFragment;
        tipView.setVisibility(View.VISIBLE);
        updateViews();
        // The overlay showing the class's title fades out over 300 ms, starting 3 s after
        // creation; queued on handler so onDestroy can cancel it when the screen closes first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayView.animate().alpha(0f).setDuration(300).setListener(new OverlayHideAnimatorListener(ClassesActivity.this));
            }
        }, 3000);
    }

    /**
     * T is inferred from the assignment target, so a view of another type fails with
     * ClassCastException at the caller; an id missing from the layout gives a NullPointerException
     * at setOnClickListener.
     */
    private <T extends View> T click(int id, View.OnClickListener listener) {
        T view = findViewById(id);
        view.setOnClickListener(listener);
        return view;
    }

    private void addTab(TabType type, int icon) {
        // Inflated with the tab strip as parent for layout parameters but not attached; the tab
        // takes it as custom view, and the tag is the name that fromTag reads back.
        View tab = LayoutInflater.from(this).inflate(R.layout.classes_tab, tabsView, false);
        ((ImageView) tab.findViewById(R.id.tabIcon)).setImageResource(icon);
        tabsView.addTab(tabsView.newTab().setCustomView(tab).setTag(type.name()));
    }

    /** In front again (back from a channel, say): the class is the channel the user is in. */
    @Override
    protected void onResume() {
        super.onResume();
        controller.channelId = channelId;
    }

    @Override
    protected void onStart() {
        super.onStart();
        controller.dataListeners.add(classesListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart's add, so the controller holds no reference to this screen's
        // listener while it is stopped.
        controller.dataListeners.remove(classesListener);
    }

    @Override
    protected void onDestroy() {
        // Pending posts are dropped first so no fade or orientation runnable touches a destroyed
        // screen, then any open dialog is closed before the window goes.
        handler.removeCallbacksAndMessages(null);
        dismissDialog();
        super.onDestroy();
    }

    /** The class's title, the favourite and topic marks, the operator's controls and the pages. */
    void updateViews() {
        // A class the contacts manager does not know falls back to the raw channel id as title,
        // and the operator button below stays hidden.
        ClassItem item = controller.contactsManager.findClass(channelId);
        String title = item == null ? channelId : item.title;
        setTitle(title);
        ((TextView) findViewById(R.id.class_title)).setText(title);
        ((TextView) overlayView).setText(title);
        FavoriteInfo favorite = ApiHelper.ChatSettings.findFavorite(controller.getChannelBaseName());
        // Accent colour only when a favourite record exists and is marked favourite; a missing
        // record counts as not favourite.
        favoriteButton.setColorFilter(AppController.getColorCompat(this, favorite != null && favorite.favorite ? R.color.accentColor : R.color.white));
        // Subscription is looked up by the channel's topic name from the config, not by the
        // channel id itself.
        boolean subscribed = controller.config.isSubscribed(controller.config.getChannelTopic(channelId));
        subscribeIcon.setColorFilter(AppController.getColorCompat(this, subscribed ? R.color.accentColor : R.color.white));
        adminButton.setVisibility(item != null && item.isOperator ? View.VISIBLE : View.GONE);
        // Each page is a ListPage, which implements VideoItem, so the cast holds for both.
        for (Object page : videoItems) {
            ((MyVideoActivity.VideoItem) page).refresh();
        }
    }

    @Override
    public ConnectionListener createConnectionListener() {
        return new ConnectionListener(this) {
            @Override
            public void onNotification(Event event) {
                // Counts only chat notifications for this room, and only while the chat tab is not
                // the one showing.
                if (event.type == Event.Type.NOTIFICATION_CHAT && channelId.equals(event.room) && !isTabActive(TabType.CHAT)) {
                    chatBadgeCount++;
                    updateBadges();
                }
            }

            @Override
            public void onCallingChanged(boolean calling) {
                // Calling on maps to the camera mode and off to none; setTxMode then redraws the
                // button and the floating view.
                setTxMode(calling ? MyVideoActivity.TxMode.CAMERA : MyVideoActivity.TxMode.NONE);
            }

            @Override
            public void onContactChanged(String nick) {
                ((MyVideoActivity.VideoItem) videoItems.get(0)).refresh();
            }
        };
    }

    /** The chat's view is there (ChatPresenter.Delegate). */
    @Override
    public void setupView() {
        // Records that the chat fragment has set up its view, through the ChatPresenter.Delegate
        // callback.
        hasChatRoom = true;
    }

    // --- transmission

    /** The user's transmission changed: the transmit button, and the user's own picture. */
    public void setTxMode(MyVideoActivity.TxMode mode) {
        txMode = mode;
        transmitting = mode != MyVideoActivity.TxMode.NONE;
        // Recomputed on each mode change, so a request stays marked only while no mode is on and
        // the controller reports a flagged item.
        txRequested = !transmitting && controller.hasFlaggedItem();
        floatingViewEnabled = transmitting;
        floatingView.setVisibility(transmitting ? View.VISIBLE : View.GONE);
        // Three states: accent while transmitting, badge colour while a request is pending, white
        // otherwise. Example: mode NONE with a flagged item gives transmitting false, txRequested
        // true, so the badge colour.
        transmitButton.setColorFilter(AppController.getColorCompat(this,
                transmitting ? R.color.accentColor : txRequested ? R.color.badge_background : R.color.white));
    }

    /** Sends the camera when the user holds the floor; else asks the class's operator for it. */
    public void startTransmission() {
        // Marked before calling the controller, so the state reads as pending at once; the next
        // setTxMode replaces it.
        txRequested = true;
        controller.requestTransmission(controller.localChannelName(), true, controller.txGranted);
    }

    /** The request dialog's confirmation. */
    public void proceed() {
        // The request dialog is closed before the request goes out.
        dismissDialog();
        startTransmission();
    }

    /** A "don't show again" box: ticking it keeps the choice under key. */
    public View createHideCheckbox(final String key) {
        CheckBox box = new CheckBox(this);
        box.setText(R.string.classes_dont_show_again);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Written on every change, so unticking stores false under the same key; apply
                // writes the preference without waiting.
                getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit().putBoolean(key, checked).apply();
            }
        });
        return box;
    }

    public void dismissDialog() {
        // Works with no dialog or one already closed; the field is cleared either way, so each
        // show starts from null.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /** The room's password and its time, which the class's operator sets. */
    void showAdminDialog() {
        // Any other dialog closes first, since the field holds just one.
        dismissDialog();
        EditText text = new EditText(this);
        text.setHint(R.string.classes_room_password);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(text);
        // the time's fragment has no container here: its view goes in the dialog
        if (roomTime != null) {
            // The previous dialog's fragment is removed first, so only one "room_time" fragment
            // stays attached.
            getSupportFragmentManager().beginTransaction().remove(roomTime).commitNow();
        }
        roomTime = new TimeSettingsFragment();
        // Added with a tag and no container; commitNow takes it through its lifecycle at once, so
        // getView below returns the view it created.
        getSupportFragmentManager().beginTransaction().add(roomTime, "room_time").commitNow();
        form.addView(roomTime.getView());
        // The OK listener gets the password field to read; the dialog is kept in the field so
        // dismissDialog can close it.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.classes_room_password)
                .setView(form)
                .setPositiveButton(android.R.string.ok, new ChannelAdminDialogListener(this, text))
                .setNegativeButton(R.string.cancel, new ClassesCancelDialogHandler(this))
                .show();
    }

    /** The action buttons ask whether to leave the class. */
    public static void handleActionClick(ClassesActivity activity) {
        // Static with the activity passed in, so the handler classes can call it; it replaces any
        // dialog that is open.
        activity.dismissDialog();
        activity.dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.classes_leave_message)
                .setPositiveButton(R.string.yes, new ClassesLeaveClickListener(activity))
                .setNegativeButton(R.string.cancel, new ClassesLeaveCancelListener(activity))
                .show();
    }

    /** Leaves the class: the transmission stops and the screen (with its room chat) closes. */
    public void exitClass() {
        // The controller is asked to stop in either case, so a request still pending is withdrawn
        // along with a running transmission.
        if (transmitting || controller.hasFlaggedItem()) {
            controller.requestTransmission(controller.localChannelName(), false, false);
        }
        // Finishing the screen also removes the room chat fragment it holds.
        finish();
    }

    /** Asks the server for the classes again; the screen follows when they come. */
    public void refresh() {
        try {
            // The answer comes back through classesListener, which calls updateViews; on a
            // JSONException no answer comes, so the screen redraws from what it already has.
            controller.contactsManager.refresh(false);
        } catch (JSONException e) {
            updateViews();
        }
    }

    // --- layout

    /** The class's video takes the list's place (locked to landscape when asked). */
    public void showTopView(boolean landscape) {
        if (landscape) {
            // Sensor landscape lets the device turn between the two landscape sides.
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        topView.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);
        topVisible = true;
        expandButton.setVisibility(View.GONE);
        collapseButton.setVisibility(View.VISIBLE);
    }

    /** Back to the list above the chat, with the upper part shown; the orientation is the user's again. */
    public void resetLayout() {
        topView.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        tabsView.setVisibility(View.VISIBLE);
        collapsedBar.setVisibility(View.GONE);
        hideTopButton.setVisibility(View.VISIBLE);
        showTopButton.setVisibility(View.GONE);
        expandButton.setVisibility(View.VISIBLE);
        collapseButton.setVisibility(View.GONE);
        viewPager.setPagingEnabled(true);
        topVisible = false;
        topViewHidden = false;
        // The presenter keeps its own copy of this flag, so it is reset alongside the activity's.
        chatList.topViewHidden = false;
        // Posted on the main handler, so it runs after this method returns and is dropped if the
        // screen is destroyed first.
        handler.post(new ClassesOrientationRunnable(this));
    }

    // --- tabs

    public boolean isTabActive(TabType tab) {
        // Ordinal minus one because NONE sits at 0: CHAT is page 0, VIDEO page 1; NONE gives −1,
        // which no page has, so it is never active.
        return viewPager.getCurrentItem() == tab.ordinal() - 1;
    }

    /** The chat shows with its tab; the page shown is brought up to date. */
    public void handleTabChange() {
        // The chat area shows only on the CHAT tab, and the presenter is told its visibility each
        // time the tab changes.
        boolean chat = isTabActive(TabType.CHAT);
        chatContainer.setVisibility(chat ? View.VISIBLE : View.GONE);
        chatList.onVisibilityChanged(chat);
        ((MyVideoActivity.VideoItem) videoItems.get(viewPager.getCurrentItem())).refresh();
    }

    /** The tabs' counts: new chat messages, and what changed in the channels. */
    public void updateBadges() {
        badge(TabType.CHAT, chatBadgeCount);
        badge(TabType.VIDEO, videoBadgeCount + otherBadgeCount);
    }

    private void badge(TabType type, int count) {
        // Index follows tab order; the custom view is the one addTab inflated, which holds
        // tab_badge.
        TextView badge = tabsView.getTabAt(type.ordinal() - 1).getCustomView().findViewById(R.id.tab_badge);
        badge.setText(String.valueOf(count));
        // The text is set for any count, but zero or below hides the badge.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** The channels' video is received again. */
    public void resumeStream() {
        controller.setVideoRx(true);
    }

    /** A page of the tabs: a list that the refresh button brings up to date. */
    abstract class ListPage implements MyVideoActivity.VideoItem, AdapterView.OnItemClickListener {
        /**
         * Each page owns its list and adapter for its whole life; the pager attaches and detaches
         * the list.
         */
        final ListView list = new ListView(ClassesActivity.this);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(ClassesActivity.this, android.R.layout.simple_list_item_1);

        ListPage() {
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
        }

        /**
         * Does nothing by default; ChannelsPage overrides it, MembersPage keeps it.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    }

    /** The room's members (the channel's users): those transmitting first, then its operators, then by name; ✋ asks for the camera. */
    class MembersPage extends ListPage {
        @Override
        public void refresh() {
            // A new list, so sorting leaves the controller's order alone; the CallInfo objects
            // themselves are shared, so pinned is written onto the controller's entries.
            List<CallInfo> members = new ArrayList<>(controller.activeChannels);
            for (CallInfo member : members) {
                member.pinned = controller.isCallActive(member.name);
            }
            Collections.sort(members, new ClassesMemberComparator(ClassesActivity.this));
            adapter.clear();
            for (CallInfo member : members) {
                // Marks: ● pinned (its call active), ★ highlighted, ✋ flagged. Example: a pinned,
                // flagged, not highlighted member named x reads "x ● ✋".
                adapter.add(member.name + (member.pinned ? " ●" : "") + (member.highlighted ? " ★" : "") + (member.flagged ? " ✋" : ""));
            }
        }
    }

    /** The live channels the user may enter, by priority then name; a tap enters one. */
    class ChannelsPage extends ListPage {
        /**
         * Kept in the same order as the adapter's titles, so a tapped position indexes the right
         * channel.
         */
        final List<ClassItem> channels = new ArrayList<>();

        @Override
        public void refresh() {
            channels.clear();
            // Copied so sorting leaves the contacts manager's list in its order.
            channels.addAll(controller.contactsManager.channels);
            Collections.sort(channels, new ItemSortComparator(ClassesActivity.this));
            adapter.clear();
            for (ClassItem channel : channels) {
                adapter.add(channel.title);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position matches channels because the adapter was filled from this list in order at
            // the last refresh.
            enterChannel(channels.get(position).channelId);
        }
    }
}
