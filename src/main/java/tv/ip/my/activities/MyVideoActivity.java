package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.chat.client.db.ApiHelper;
import app.chat.room.AvSettingsFragment;
import app.chat.room.ChatPlayerFragment;
import app.chat.room.ClassesListFragment;
import app.chat.room.RoomHostFragment;
import app.chat.room.FocusSetupFragment;
import app.chat.room.RoomChatFragment;
import app.chat.room.WebViewFragment;
import app.controller.ApiCallback;
import app.controller.AppController;
import app.controller.transfer.FileReceiver;
import app.core.ChannelSession;
import app.core.ChannelSession.RecordingState;
import app.model.CallInfo;
import app.model.ChatListView;
import app.model.ClassItem;
import app.model.FavoriteInfo;
import app.model.FragmentHolder;
import tv.ip.my.util.PagingViewPager;
import app.ui.handlers.CancelDialogListener;
import app.ui.handlers.ChannelMessageDialogListener;
import app.ui.handlers.ContactNameComparator;
import app.ui.handlers.FavoriteUpdateCallback;
import app.ui.handlers.PlaylistOpenClickListener;
import app.ui.handlers.PrefCheckListener;
import app.ui.handlers.RecentContactComparator;
import app.ui.handlers.VideoActionClickListener;
import app.ui.handlers.VideoChatClickListener;
import app.ui.handlers.VideoCloseClickListener;
import app.ui.handlers.VideoCountdownCancelListener;
import app.ui.handlers.VideoConversationClickListener;
import app.ui.handlers.VideoDetailClickListener;
import app.ui.handlers.VideoFavoriteClickListener;
import app.ui.handlers.VideoHostCallback;
import app.ui.handlers.VideoShareClickListener;
import app.ui.handlers.VideoItemsRefreshClickListener;
import app.ui.handlers.VideoMatchesCallback;
import app.ui.handlers.VideoOrientationRunnable;
import app.ui.handlers.VideoOverlayCloseListener;
import app.ui.handlers.VideoOverlayHideListener;
import app.ui.handlers.VideoPauseClickListener;
import app.ui.handlers.VideoPauseRecordClickListener;
import app.ui.handlers.VideoPlayClickListener;
import app.ui.handlers.VideoPlayerController;
import app.ui.handlers.VideoRecordToggleClickListener;
import app.ui.handlers.VideoRecordingCallback;
import app.ui.handlers.HideTopViewClickListener;
import app.ui.handlers.ShowTopViewClickListener;
import app.ui.handlers.VideoTabSelectedListener;
import app.ui.handlers.VideoRefreshClickListener;
import app.ui.handlers.VideoRefreshRunnable;
import app.ui.handlers.VideoRequestCallback;
import app.ui.handlers.VideoLoadMediaCallback;
import app.ui.handlers.VideoResetCallback;
import app.ui.handlers.VideoTransmissionConfirmListener;
import app.ui.handlers.VideoInitialRefreshCallback;
import app.ui.handlers.VideoTransmissionWithdrawListener;
import app.ui.handlers.VideoStopClickListener;
import app.ui.handlers.VideoStopRecordClickListener;
import app.ui.handlers.VideoSubscribeClickListener;
import app.ui.handlers.VideoCollapsedActionClickListener;
import app.ui.handlers.VideoOverlayToggleClickListener;
import media.MediaEngine;
import platform.client.common.activities.BaseActivity;
import platform.client.common.control.ConnectionListener;
import platform.client.common.util.Event;
import tv.ip.aulaam.R;

/**
 * The live channel screen, opened by enterChannel with EXTRA_CHANNEL: the video pane with the
 * channel's cloud-stream bot (play, pause and stop the media put in it; record the channel with a
 * 3-2-1 countdown, pause, resume, stop and save the recording), the channel's topic and favourite,
 * sharing, the audio/video panel and the focus layout, and the tabs below it (the users live in the
 * channel, the recent ones, the classes, and the room chat).
 */
public class MyVideoActivity extends BaseActivity implements VideoPlayerController {

    public static final int REQUEST_ID = 12;
    /** The playlists screen (PlaylistOpenClickListener): the item picked to play comes back. */
    public static final int REQUEST_PLAYLIST = 13;
    static final String TAG = "MyVideoActivity";

    /** The web tab of the channel screen, when it has one. */
    public WebViewFragment webFragment;

    /** A fragment of the channel screen that follows its events. */
    public interface VideoActivityListener {
    }

    public interface PlayerListener {
    }

    public interface PlayerCallback {
    }

    public interface SeekListener {
    }

    /** What the user sends: the bits camera (1) and screen (2). */
    public enum VideoSource {
        NONE,
        CAMERA,
        SCREEN,
        SCREEN_CAMERA
    }

    /** The tabs that refreshTabs asks about (isTabSelected matches them to TabType by name). */
    public enum Tab {
        CHAT,
        CLASSES
    }

    /** The tabs' kinds, as their tags; the tab listener handles them by ordinal. */
    public enum TabType {
        NONE,
        CHAT,
        USERS,
        RECENT,
        PLAYER,
        CLASSES;

        public static TabType fromTag(Object tag) {
            return tag instanceof TabType ? (TabType) tag : NONE;
        }
    }

    /** A tab's page; refresh() reloads what it shows. */
    public static class VideoPage implements VideoItem {
        public final Fragment page;

        public VideoPage(Fragment page) {
            this.page = page;
        }

        public void refresh() {
            if (page instanceof ChannelPage) {
                ((ChannelPage) page).updateChannels(new ArrayList<CallInfo>(AppController.instance.activeChannels));
            } else if (page instanceof MyMainActivity.ListFragmentCallbacks) {
                ((MyMainActivity.ListFragmentCallbacks) page).refreshList();
            }
        }

        /** An item of the page was chosen (a long press on the video is -2): the channel's info shows. */
        public void onItemSelected(long id, Object item) {
            if (page.getActivity() instanceof MyVideoActivity) {
                ((MyVideoActivity) page.getActivity()).showOverlay(true);
            }
        }
    }

    /** A list of the users live in the channel, by name (favourites and online first) or most recent first; ✋ asks for the camera. */
    public static class ChannelPage extends ListFragment {
        public final List<String> names = new ArrayList<String>();

        public static ChannelPage newInstance(boolean recent) {
            ChannelPage page = new ChannelPage();
            Bundle args = new Bundle();
            args.putBoolean("recent", recent);
            page.setArguments(args);
            return page;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
            updateChannels(new ArrayList<CallInfo>(AppController.instance.activeChannels));
        }

        @SuppressWarnings("unchecked")
        public void updateChannels(List<CallInfo> channels) {
            MyVideoActivity activity = (MyVideoActivity) getActivity();
            Comparator comparator = getArguments().getBoolean("recent") ? new RecentContactComparator(activity) : new ContactNameComparator(activity);
            Collections.sort(channels, comparator);
            names.clear();
            for (CallInfo channel : channels) {
                names.add(channel.name + (channel.flagged ? " ✋" : ""));
            }
            if (getListAdapter() != null) {
                ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
            }
        }
    }

    public String channelId;
    /** The channel's title (the record titles end with it). */
    public String roomName;
    public AppController appController;
    /** The channel's cloud-stream bot; the recorder is the same session. */
    public ChannelSession channelSession;
    public ChannelSession cloudRecorder;
    public FavoriteUpdateCallback favoriteCallback;
    public AlertDialog dialog;
    public AlertDialog currentDialog;
    public AlertDialog transferDialog;

    public ImageView subscribeButton;
    public ImageView favoriteButton;
    public ImageView conversationIcon;
    public ImageView inboxIcon;
    public View headerView;
    public LinearLayout splitLayout;
    public View topView;
    public View bottomView;
    public TabLayout tabsView;
    public PagingViewPager viewPager;
    public View collapsedBar;
    public View hideTopButton;
    public View showTopButton;
    public View floatingView;
    public boolean floatingViewEnabled;
    public boolean topViewHidden;
    public View tabOverlay;
    public boolean tabOverlayEnabled = true;
    /** Unseen counts of the chat tab and of the users tab. */
    public int chatBadgeCount;
    public int pollBadgeCount;
    public int matchBadgeCount;

    /** The room chat (the chat tab) and its view. */
    public Fragment chatList;
    public ChatListView chatView;
    /** The list a page registered (setCurrentItem): the classes list. */
    public Object listFragment;
    public final List<Object> videoItems = new ArrayList<Object>();
    public final List<Object> pages = new ArrayList<Object>();
    final List<Fragment> tabPages = new ArrayList<Fragment>();

    /** The cloud-stream controls. */
    public View controlPanel;
    public View playButton;
    public View pauseButton;
    public View stopButton;
    public View recordButton;
    public View pauseRecordButton;
    public View stopRecordButton;
    public View progressBar;
    public View recordIndicator;
    public TextView timerText;
    public boolean busy;

    /** The 3-2-1 countdown before recording starts. */
    public TextView countdownView;
    public long countdownSeconds = 3;
    public final Handler countdownHandler = new Handler(Looper.getMainLooper());
    public final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdownSeconds > 0) {
                countdownView.setText(String.valueOf(countdownSeconds));
                countdownSeconds--;
                countdownHandler.postDelayed(this, 1000);
            } else {
                countdownView.setVisibility(View.GONE);
                startRecording();
            }
        }
    };

    /** The playing or recording time, in seconds; recordDuration is the recording's, in ms. */
    public int recordElapsed;
    public long recordDuration;
    public final Handler recordTimerHandler = new Handler(Looper.getMainLooper());
    public final Runnable recordTimerRunnable = new Runnable() {
        @Override
        public void run() {
            recordDuration = recordElapsed * 1000L;
            updateTimer();
            recordElapsed++;
            recordTimerHandler.postDelayed(this, 1000);
        }
    };

    /** The channel's info over the video; it hides by itself after a while when asked to. */
    public View overlayView;
    public boolean overlayShown;
    public final Handler overlayHandler = new Handler(Looper.getMainLooper());
    public final Runnable overlayRunnable = new Runnable() {
        @Override
        public void run() {
            hideOverlay();
        }
    };

    /** Fullscreen keeps the landscape orientation. */
    public boolean orientationLocked;
    /** What the user sends, and whether the camera is on. */
    public VideoSource txSource = VideoSource.NONE;
    public boolean cameraOn;

    /** A file received over the chat: its transfer id and sender, and its progress views. */
    public final VideoHostCallback fileHost = new VideoHostCallback(this);
    public String fileTransferId;
    public String fileTransferSender;
    public View transferProgressView;
    public TextView progressText;
    public TextView progressPercentText;

    final List<PlayerListener> playerListeners = new ArrayList<PlayerListener>();
    final List<SeekListener> seekListeners = new ArrayList<SeekListener>();
    PlayerCallback playerCallback;
    MediaEngine.MediaInfo selectedTrack;

    // --- Shared with the class screen

    /** What the user sends: nothing, or the camera. */
    public enum TxMode {
        NONE,
        CAMERA
    }

    /** A page of the screen's tabs, brought up to date by the refresh button. */
    public interface VideoItem {
        void refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        appController = controller;
        channelId = getIntent().getStringExtra("EXTRA_CHANNEL");
        controller.channelId = channelId;
        roomName = channelId;
        for (List<ClassItem> list : java.util.Arrays.asList(controller.contactsManager.channels, controller.contactsManager.rooms)) {
            for (ClassItem item : list) {
                if (channelId.equals(item.channelId) && item.title != null) {
                    roomName = item.title;
                }
            }
        }
        setTitle(roomName);
        controller.isSpeakerOn = channelId.equalsIgnoreCase(controller.localChannelName());
        if (controller.isSpeakerOn) {
            // The owner sends the camera in their channel.
            applyOption(VideoSource.CAMERA, true);
            cameraOn = true;
        }
        channelSession = new ChannelSession(controller.apiClient, channelId);
        cloudRecorder = channelSession;
        favoriteCallback = new FavoriteUpdateCallback(this, controller.getChannelBaseName());
        findViews();
        attachHandlers();
        addTabs();
        showTints();
        ((TextView) findViewById(R.id.video_overlay_text)).setText(roomName);

        setBusy(true);
        channelSession.refresh(new VideoInitialRefreshCallback(this));
        checkPendingMatch();
        showOverlay(true);
    }

    void findViews() {
        subscribeButton = findViewById(R.id.video_subscribe);
        favoriteButton = findViewById(R.id.video_favorite);
        conversationIcon = findViewById(R.id.video_conversations);
        inboxIcon = findViewById(R.id.video_inbox);
        headerView = findViewById(R.id.video_header);
        splitLayout = findViewById(R.id.video_split);
        topView = findViewById(R.id.video_top);
        bottomView = findViewById(R.id.video_bottom);
        tabsView = findViewById(R.id.video_tabs);
        viewPager = findViewById(R.id.video_pager);
        collapsedBar = findViewById(R.id.video_collapsed_bar);
        hideTopButton = findViewById(R.id.video_hide_top);
        showTopButton = findViewById(R.id.video_show_top);
        floatingView = findViewById(R.id.video_floating);
        tabOverlay = findViewById(R.id.video_tab_overlay);
        controlPanel = findViewById(R.id.video_control_panel);
        playButton = findViewById(R.id.video_play);
        pauseButton = findViewById(R.id.video_pause);
        stopButton = findViewById(R.id.video_stop);
        recordButton = findViewById(R.id.video_record);
        pauseRecordButton = findViewById(R.id.video_pause_record);
        stopRecordButton = findViewById(R.id.video_stop_record);
        progressBar = findViewById(R.id.video_progress);
        recordIndicator = findViewById(R.id.video_record_indicator);
        timerText = findViewById(R.id.video_timer);
        countdownView = findViewById(R.id.video_countdown);
        overlayView = findViewById(R.id.video_overlay);
        transferProgressView = findViewById(R.id.video_transfer);
        progressText = findViewById(R.id.video_transfer_text);
        progressPercentText = findViewById(R.id.video_transfer_percent);
    }

    void attachHandlers() {
        hideTopButton.setOnClickListener(new HideTopViewClickListener(this));
        showTopButton.setOnClickListener(new ShowTopViewClickListener(this));
        tabsView.addOnTabSelectedListener(new VideoTabSelectedListener(this));
        playButton.setOnClickListener(new VideoPlayClickListener(this));
        pauseButton.setOnClickListener(new VideoPauseClickListener(this));
        stopButton.setOnClickListener(new VideoStopClickListener(this));
        recordButton.setOnClickListener(new VideoRecordToggleClickListener(this));
        pauseRecordButton.setOnClickListener(new VideoPauseRecordClickListener(this));
        stopRecordButton.setOnClickListener(new VideoStopRecordClickListener(this));
        countdownView.setOnClickListener(new VideoCountdownCancelListener(this));
        findViewById(R.id.video_cls).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlPanel(controlPanel.getVisibility() != View.VISIBLE);
            }
        });
        subscribeButton.setOnClickListener(new VideoSubscribeClickListener(this));
        favoriteButton.setOnClickListener(new VideoFavoriteClickListener(this));
        findViewById(R.id.video_share).setOnClickListener(new VideoShareClickListener(this));
        findViewById(R.id.video_overlay_text).setOnClickListener(new VideoDetailClickListener(this));
        conversationIcon.setOnClickListener(new VideoConversationClickListener(this));
        inboxIcon.setOnClickListener(new VideoChatClickListener(this));
        findViewById(R.id.video_playlist).setOnClickListener(new PlaylistOpenClickListener(this));
        findViewById(R.id.video_surface).setOnClickListener(new VideoOverlayToggleClickListener(this));
        findViewById(R.id.video_overlay_close).setOnClickListener(new VideoOverlayCloseListener(this));
        findViewById(R.id.video_action).setOnClickListener(new VideoActionClickListener(this));
        findViewById(R.id.video_collapsed_action).setOnClickListener(new VideoCollapsedActionClickListener(this));
        findViewById(R.id.video_refresh).setOnClickListener(new VideoRefreshClickListener(this));
        findViewById(R.id.video_pages_refresh).setOnClickListener(new VideoItemsRefreshClickListener(this));
        findViewById(R.id.video_transmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTransmissionDialog();
            }
        });
        findViewById(R.id.video_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelMessageDialog();
            }
        });
        findViewById(R.id.video_focus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(new FocusSetupFragment(), "focus_setup");
            }
        });
        findViewById(R.id.video_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullscreen(!orientationLocked);
            }
        });
    }

    /** The channel's room chat (on the room server its entry names; its members are the channel's users) for the chat tab. */
    Fragment createChatFragment() {
        RoomChatFragment chat = RoomChatFragment.newInstance(2, channelId);
        setSession(chat);
        return chat;
    }

    void addTabs() {
        chatList = createChatFragment();
        if (chatList != null) {
            addTab(TabType.CHAT, R.drawable.ic_chat_white_24dp, chatList);
        }
        addTab(TabType.USERS, R.drawable.ic_people_black_24dp, ChannelPage.newInstance(false));
        addTab(TabType.RECENT, R.drawable.ic_list_24dp, ChannelPage.newInstance(true));
        addTab(TabType.PLAYER, R.drawable.ic_play_36dp, new ChatPlayerFragment());
        addTab(TabType.CLASSES, R.drawable.ic_classes_24dp, new RoomHostFragment());
        viewPager.setOffscreenPageLimit(tabPages.size());
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return tabPages.get(position);
            }

            @Override
            public int getCount() {
                return tabPages.size();
            }
        });
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabsView));
    }

    void addTab(TabType type, int icon, Fragment page) {
        TabLayout.Tab tab = tabsView.newTab().setTag(type).setCustomView(R.layout.video_tab);
        ((ImageView) tab.getCustomView().findViewById(R.id.tabIcon)).setImageResource(icon);
        tabsView.addTab(tab);
        tabPages.add(page);
        videoItems.add(new VideoPage(page));
        if (page instanceof ChannelPage) {
            pages.add(page);
        }
    }

    /** The subscribe and favourite buttons show what the store holds. */
    void showTints() {
        boolean subscribed = controller.config.isSubscribed(controller.config.getChannelTopic(channelId));
        subscribeButton.setColorFilter(AppController.getColorCompat(this, subscribed ? R.color.accentColor : R.color.white));
        FavoriteInfo favorite = ApiHelper.ChatSettings.getContact(controller.getChannelBaseName());
        boolean isFavorite = favorite != null && favorite.favorite;
        favoriteButton.setColorFilter(AppController.getColorCompat(this, isFavorite ? R.color.accentColor : R.color.white));
    }

    @Override
    public void onBackPressed() {
        dismissDialog();
        dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.video_leave_message, roomName))
                .setPositiveButton(R.string.yes, new VideoCloseClickListener(this))
                .setNegativeButton(R.string.cancel, new CancelDialogListener(this))
                .create();
        dialog.show();
    }

    /** Leaves the channel; a recording under way is discarded, the camera stops and a request for it is withdrawn. */
    public void exitVideo() {
        if (channelSession.hasState(RecordingState.CLS_STATE_BOT_RECORDING) || channelSession.hasState(RecordingState.CLS_STATE_BOT_RECORDING_PAUSED)) {
            cloudRecorder.stopRecording(true, new VideoResetCallback(this));
        }
        if (controller.isCallActive() || controller.hasFlaggedItem()) {
            controller.requestTransmission(controller.localChannelName(), false, false);
        }
        if (channelId.equals(controller.channelId)) {
            controller.channelId = null;
            controller.isSpeakerOn = false;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        countdownHandler.removeCallbacks(countdownRunnable);
        recordTimerHandler.removeCallbacks(recordTimerRunnable);
        overlayHandler.removeCallbacks(overlayRunnable);
        super.onDestroy();
    }

    /** An item picked in the playlists screen plays in the channel. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PLAYLIST && resultCode == RESULT_OK) {
            playStream(data.getStringExtra(MyPlaylistActivity.EXTRA_MEDIA_PATH), false);
        }
    }

    // ---- the cloud-stream controls

    public void showControlPanel(boolean show) {
        controlPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            updateControls();
        }
    }

    /** The controls follow the bot's state: the record buttons are usable again, the indicator and timer show. */
    public void updateControls() {
        boolean recording = channelSession.hasState(RecordingState.CLS_STATE_BOT_RECORDING)
                || channelSession.hasState(RecordingState.CLS_STATE_BOT_RECORDING_PAUSED);
        setRecordControlsEnabled(true);
        showRecordingIndicator(recording);
        setRecordingPaused(channelSession.hasState(RecordingState.CLS_STATE_BOT_RECORDING_PAUSED));
        timerText.setVisibility(channelSession.hasState(RecordingState.CLS_STATE_BOT_STOPPED) ? View.GONE : View.VISIBLE);
    }

    public void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            updateControls();
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        showProgress(busy);
    }

    public void setRecordControlsEnabled(boolean enabled) {
        pauseRecordButton.setEnabled(enabled);
        stopRecordButton.setEnabled(enabled);
    }

    public void showRecordingIndicator(boolean show) {
        recordIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setRecordingPaused(boolean paused) {
        recordIndicator.setAlpha(paused ? 0.4f : 1f);
    }

    /** After the countdown: the bot starts recording the channel. */
    void startRecording() {
        RecordingState previous = channelSession.state;
        showProgress(true);
        channelSession.start(true, new VideoRecordingCallback(this, previous));
    }

    @Override
    public void updateTimer() {
        timerText.setText(AppController.formatDuration(recordElapsed * 1000L, false));
    }

    /** Reloads the bot's state and the pages. */
    public void refresh() {
        setBusy(true);
        channelSession.refresh(new VideoRequestCallback(this));
        new VideoRefreshRunnable(this).run();
    }

    // ---- the overlays

    public void showOverlay(boolean autoHide) {
        overlayView.animate().setListener(null).cancel();
        overlayView.setAlpha(1f);
        overlayView.setVisibility(View.VISIBLE);
        overlayShown = true;
        overlayHandler.removeCallbacks(overlayRunnable);
        if (autoHide) {
            scheduleHide();
        }
    }

    public void hideOverlay() {
        overlayHandler.removeCallbacks(overlayRunnable);
        overlayView.animate().alpha(0f).setDuration(300).setListener(new VideoOverlayHideListener(this));
    }

    /** Resumes the video when the users tab shows (called by the tab listener). */
    public void resumeStream() {
        controller.setVideoRx(true);
    }

    /** The tabs' unseen counts. */
    public void updateBadges() {
        for (int i = 0; i < tabsView.getTabCount(); i++) {
            TabLayout.Tab tab = tabsView.getTabAt(i);
            TabType type = TabType.fromTag(tab.getTag());
            int count = type == TabType.CHAT ? chatBadgeCount : type == TabType.USERS ? pollBadgeCount + matchBadgeCount : 0;
            TextView badge = tab.getCustomView().findViewById(R.id.video_tab_badge);
            badge.setText(String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The floating view goes with the chat tab, while the top pane shows; the chat tab shown again
     * takes input. The room the tabs show holds the room link: a class open in the classes tab, else
     * the channel's room.
     */
    public void refreshTabs() {
        if (floatingViewEnabled) {
            floatingView.setVisibility(!topViewHidden && isTabSelected(Tab.CHAT) ? View.VISIBLE : View.GONE);
        }
        RoomChatFragment chat = (RoomChatFragment) chatList;
        ClassesListFragment classes = (ClassesListFragment) listFragment;
        if (isTabSelected(Tab.CLASSES) && classes != null && classes.chatRoomFragment != null) {
            classes.chatRoomFragment.showRoom();
        } else {
            chat.showRoom();
        }
        chat.setInputEnabled(isTabSelected(Tab.CHAT));
    }

    public boolean isTabSelected(Tab tab) {
        int position = tabsView.getSelectedTabPosition();
        return position >= 0 && TabType.fromTag(tabsView.getTabAt(position).getTag()).name().equals(tab.name());
    }

    /** The split of the panes changed: they are laid out again. */
    public void updatePortraitLayout() {
        splitLayout.requestLayout();
    }

    // ---- dialogs and panels

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    /** The action buttons open the audio/video panel. */
    public static void handleActionClick(MyVideoActivity a) {
        a.showPanel(new AvSettingsFragment(), "av_settings");
    }

    void showPanel(Fragment panel, String name) {
        getSupportFragmentManager().beginTransaction().add(R.id.root, panel).addToBackStack(name).commit();
    }

    /** A "don't show again" box: ticked, the preference key is set. */
    public CheckBox createHideCheckbox(String key) {
        CheckBox box = new CheckBox(this);
        box.setText(R.string.video_dont_show_again);
        box.setOnCheckedChangeListener(new PrefCheckListener(this, key));
        return box;
    }

    /**
     * The camera-transmission request: asks the channel to let the user send the camera, or (while
     * a request is pending) asks again or withdraws it; once an operator let the user, the camera
     * starts. Ticking "don't show again" skips the dialog for a new request.
     */
    void showTransmissionDialog() {
        if (controller.txGranted) { // the room's operator let the user: the camera starts
            controller.requestTransmission(controller.localChannelName(), true, true);
            return;
        }
        boolean pending = controller.hasFlaggedItem();
        if (!pending && getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).getBoolean("hide_request_mediatx_dialog", false)) {
            confirmDialog();
            return;
        }
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.video_tx_title)
                .setMessage(pending ? R.string.video_tx_pending : R.string.video_tx_message)
                .setPositiveButton(R.string.video_tx_confirm, new VideoTransmissionConfirmListener(this))
                .setNegativeButton(R.string.cancel, new CancelDialogListener(this));
        if (pending) {
            builder.setNeutralButton(R.string.video_tx_withdraw, new VideoTransmissionWithdrawListener(this));
        } else {
            builder.setView(createHideCheckbox("hide_request_mediatx_dialog"));
        }
        dialog = builder.create();
        dialog.show();
    }

    /** The transmission request is sent (it waits for the channel's answer). */
    public void confirmDialog() {
        controller.requestTransmission(controller.localChannelName(), true, false);
    }

    /** A message to the channel, which only its admin may post. */
    void showChannelMessageDialog() {
        dismissDialog();
        EditText input = new EditText(this);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.video_message_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new ChannelMessageDialogListener(this, input))
                .setNegativeButton(R.string.cancel, new CancelDialogListener(this))
                .create();
        dialog.show();
    }

    // ---- match polls, received files

    /** A match poll pending for the channel (my_match) is checked: its candidates left open it. */
    public void checkPendingMatch() {
        String data = ApiHelper.instance.getPendingMatch(channelId);
        if (data != null) {
            long matchId = Long.parseLong(data);
            controller.apiClient.loadMatches(matchId, new VideoMatchesCallback(this, controller.getNick(), matchId));
        }
    }

    public void openMatch(String nick, long matchId, boolean pending) {
        Log.d(TAG, "openMatch " + nick + " " + matchId + " " + pending);
        if (pending) {
            startActivity(new Intent(this, MatchesActivity.class).putExtra(MatchesActivity.EXTRA_MATCH_ID, matchId));
        }
    }

    /**
     * The channel's users changed: the users pages show them; a file offered by a user (the private
     * line "FTPSEND\u0001transfer id\u0001file name\u0001URL") is received.
     */
    @Override
    public ConnectionListener createConnectionListener() {
        return new ConnectionListener(this) {
            @Override
            public void onContactChanged(String nick) {
                new VideoRefreshRunnable(MyVideoActivity.this).run();
            }

            @Override
            public void onNotification(Event event) {
                String[] offer = event.type == Event.Type.NOTIFICATION_CTCP ? event.text.split("\u0001") : new String[0];
                if (offer.length == 4 && offer[0].equals("FTPSEND")) {
                    new FileReceiver(receiveFile(offer[1], (String) event.payload), offer[2], offer[3]).start();
                }
            }
        };
    }

    /** A file comes over the chat from the sender: its progress shows; the receiver posts to the host returned. */
    public VideoHostCallback receiveFile(String transferId, String sender) {
        fileTransferId = transferId;
        fileTransferSender = sender;
        transferProgressView.setVisibility(View.VISIBLE);
        return fileHost;
    }

    // ---- VideoPlayerController (the audio/video panel and the pages call it)

    @Override
    public void playStream(String url, boolean live) {
        showProgress(true);
        channelSession.loadMedia(url, new VideoLoadMediaCallback(this));
    }

    @Override
    public void pausePlayer() {
        new VideoPauseClickListener(this).onClick(null);
    }

    @Override
    public void resumePlayer() {
        new VideoPlayClickListener(this).onClick(null);
    }

    @Override
    public void resetPlayer() {
        cloudRecorder.stopRecording(true, new VideoResetCallback(this));
    }

    @Override
    public boolean isPlaying() {
        return channelSession.hasState(RecordingState.CLS_STATE_BOT_PLAYING);
    }

    @Override
    public void stopPlayback() {
        new VideoStopClickListener(this).onClick(null);
    }

    /** The panel's camera toggle: the camera goes on. */
    @Override
    public void pausePlayback() {
        cameraOn = true;
    }

    @Override
    public void resumePlayback() {
        resumePlayer();
    }

    @Override
    public void startPlayback() {
        resumePlayer();
    }

    @Override
    public void addListener(PlayerListener listener) {
        playerListeners.add(listener);
    }

    @Override
    public void showProgress() {
        showProgress(true);
    }

    /** The pages are refreshed. */
    @Override
    public void refreshList() {
        for (Object item : videoItems) {
            ((VideoItem) item).refresh();
        }
    }

    /** The user's transmission request is withdrawn. */
    @Override
    public void clearQueue() {
        controller.requestTransmission(controller.localChannelName(), false, false);
    }

    /** Closes the panel on top (audio/video, focus). */
    @Override
    public void hideAudioOptions() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void setTrack(MediaEngine.MediaInfo track, boolean selected) {
        selectedTrack = selected ? track : null;
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        controller.requestAudioRx(enabled);
    }

    /** The user lists scroll to the position. */
    @Override
    public void setPosition(int position) {
        for (Object page : pages) {
            if (((ChannelPage) page).getView() != null) {
                ((ChannelPage) page).getListView().setSelection(position);
            }
        }
    }

    @Override
    public boolean isBuffering() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void requestFocus() {
        topView.requestFocus();
    }

    /** The panel's camera toggle: the camera goes off. */
    @Override
    public void finishPlayer() {
        cameraOn = false;
    }

    @Override
    public void setCallback(PlayerCallback callback) {
        playerCallback = callback;
    }

    @Override
    public void toggleControls() {
        showOverlay(true);
    }

    @Override
    public void hideControls() {
        showControlPanel(false);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getVolume() {
        return ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int getBrightness() {
        return (int) (getWindow().getAttributes().screenBrightness * 255);
    }

    /** Fullscreen holds the landscape orientation; leaving it turns to portrait, then the user's choice. */
    @Override
    public void setFullscreen(boolean fullscreen) {
        orientationLocked = fullscreen;
        setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().getDecorView().postDelayed(new VideoOrientationRunnable(this), 2000);
    }

    @Override
    public String getVideoTitle() {
        return roomName;
    }

    @Override
    public void refreshPlayer() {
        refresh();
    }

    @Override
    public void hidePanel() {
        hideAudioOptions();
    }

    /** Adds (on) the source to what the user sends, or drops it. */
    @Override
    public void applyOption(VideoSource source, boolean on) {
        int bits = on ? txSource.ordinal() | source.ordinal() : txSource.ordinal() & ~source.ordinal();
        txSource = VideoSource.values()[bits];
    }

    @Override
    public void loadNext() {
        refreshList();
    }

    /** What the user sends reaches the channel: the user is in its call. */
    @Override
    public boolean isConnected() {
        return controller.isInCall();
    }

    /** The camera is on. */
    @Override
    public boolean isLive() {
        return cameraOn;
    }

    /** A callback that reloads the bot's state when its request succeeds. */
    @Override
    public ApiCallback getPlaybackCallback() {
        return new ApiCallback() {
            @Override
            public void onSuccess(Object result, app.util.ActivityEvent.NotificationType type) {
                refresh();
            }
        };
    }

    @Override
    public void showControls() {
        showControlPanel(true);
    }

    @Override
    public void showSettings() {
        handleActionClick(this);
    }

    @Override
    public void scheduleHide() {
        overlayHandler.postDelayed(overlayRunnable, 5000);
    }

    @Override
    public VideoSource getQuality() {
        return txSource;
    }

    @Override
    public void setCurrentItem(FragmentHolder item) {
        listFragment = item;
    }

    @Override
    public void setSession(ChatListView session) {
        chatView = session;
    }

    @Override
    public void setOnSeekListener(SeekListener listener) {
        seekListeners.add(listener);
    }

    @Override
    public void removeOnSeekListener(SeekListener listener) {
        seekListeners.remove(listener);
    }

    @Override
    public String getStreamId() {
        return channelId;
    }

    /** The media the bot holds. */
    @Override
    public String getStreamUrl() {
        return channelSession.path;
    }

    @Override
    public void getUserNick() {
        Log.d(TAG, "user " + controller.getNick());
    }

    @Override
    public boolean isPaused() {
        return channelSession.hasState(RecordingState.CLS_STATE_BOT_PLAYING_PAUSED)
                || channelSession.hasState(RecordingState.CLS_STATE_BOT_RECORDING_PAUSED);
    }

    @Override
    public void showError(String title, String message) {
        dismissDialog();
        dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
