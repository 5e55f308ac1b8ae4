package tv.ip.my.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import platform.client.common.activities.BaseActivity;
import app.ui.handlers.ServerSettingsSaveListener;
import app.ui.handlers.ServerSettingsCancelListener;
import app.ui.handlers.ServerSpinnerListener;
import app.ui.handlers.LogoutClickListener;
import platform.client.common.activities.PlayServicesTask;
import app.controller.AppController;
import platform.client.common.control.ConnectionListener;
import app.chat.client.db.ApiHelper;
import platform.client.common.fragments.ChannelListFragment;
import app.chat.room.ClassesListFragment;
import app.chat.room.ConversationListFragment;
import platform.client.common.fragments.FriendListFragment;
import app.chat.room.PhoneStateFragment;
import platform.client.common.fragments.ProfileFragment;
import app.chat.room.WebViewFragment;
import platform.client.common.util.AppLog;
import platform.client.common.util.Event;
import platform.client.common.util.MainTab;
import app.util.ActivityEvent;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.aulaam.R;
import tv.ip.my.util.BottomNavigationButton;
import tv.ip.myheart.MyHeartJni;
import tv.ip.permission.PermissionListener;

public class MyMainActivity extends BaseActivity implements PhoneStateFragment.Listener {

    //------------------------------------------------------------------------------------
    private static final String CHANNEL_LIST_TAG = "CHANNEL_LIST_TAG";
    private static final String CONVERSATION_LIST_TAG = "CONVERSATION_LIST_TAG";
    private static final String CLASSES_LIST_TAG = "CLASSES_LIST_TAG";
    private static final String FRIEND_LIST_TAG = "FRIEND_LIST_TAG";
    private static final String WEBVIEW_TAG = "WEBVIEW_TAG";
    private static final String PHONE_STATE_FRAGMENT_TAG = "phone_state_fragment";
    private static final String PROFILE_FRAGMENT_TAG = "profile_fragment";

    private static final int TYPE = 1;
    //-------------------------------------------------------------------------------------

    public DrawerLayout drawerLayout;
    public ProfileNavigationMenu profileMenu;
    public Toolbar toolbar;

    public FloatingActionMenu fabMenu;

    public FloatingActionButton liveButton;
    public FloatingActionButton videoConferenceButton;
    public FloatingActionButton searchPeopleButton;
    public FloatingActionButton audioConferenceButton;
    public FloatingActionButton invitePeopleButton;
    public FloatingActionButton newChatButton;
    public FloatingActionButton newBroadcastButton;
    public FloatingActionButton newGroupButton;

    public SimpleDraweeView avatarView;

    public BottomNavigationButton channelsNavButton;
    public BottomNavigationButton conversationNavButton;
    public BottomNavigationButton classesNavButton;
    public BottomNavigationButton peopleNavButton;
    public BottomNavigationButton extraNavButton;

    public View connectingInfo;
    public TextView connectingInfoText;

    public ViewGroup searchBar;
    public EditText searchInput;

    public Menu optionsMenu;

    public TabListener channelsFragment;
    public TabListener conversationFragment;
    public TabListener classesFragment;
    public TabListener friendsFragment;

    public TabListener extraTabFragment;

    public MainTab currentTab = MainTab.CHANNELS;
    public MainTab pendingTab = null;
    public boolean videoRequested = false;
    /** The environment chosen in the server settings dialog (ServerSpinnerListener sets it, ServerSettingsSaveListener saves it). */
    public AppController.ServerType serverType;

    public Handler handler = new Handler();
    public Runnable badgeUpdater = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(badgeUpdater);

            if (controller.config.guestMode) return;

            int badgeValue;
            synchronized (ApiHelper.instance) {
                int count = 0;
                String query = String.format("SELECT COUNT(%s) AS count FROM (SELECT %s FROM %s WHERE %s < %d AND %s <> %d AND %s = %d GROUP BY %s) AS res",
                        "target_user", "target_user", "my_private_message", "status", 5, "media_type", 9,
                        "direction", 2, "target_user");
                SQLiteDatabase db = ApiHelper.instance.getReadableDatabase();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(query, null);
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(cursor.getColumnIndex("count"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // the badge shows at most 99
                badgeValue = count > 99 ? 99 : count;
            }
            conversationNavButton.setBadgeValue(badgeValue);

            controller.scheduleRefresh();
        }
    };

    public BroadcastReceiver enterChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String channelId = intent.getStringExtra("EXTRA_CHANNEL");
                if (!channelId.isEmpty()) {
                    enterChannel(channelId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                double lon = intent.getDoubleExtra("EXTRA_LONGITUDE", 0);
                double lat = intent.getDoubleExtra("EXTRA_LATITUDE", 0);
                controller.setLocation(lat, lon);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public BroadcastReceiver conversationTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainTab tab = MainTab.values()[intent.getIntExtra("EXTRA_TAB", 0)];

            navigateTo(tab);

            if (conversationFragment != null) {
                conversationFragment.onChatNotification(null);
            }
            scheduleBadgeUpdate(false);
        }
    };

    public BroadcastReceiver closeDrawerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            drawerLayout.closeDrawer(Gravity.START, false);
        }
    };

    public BroadcastReceiver searchBarActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("EXTRA_ACTION", 0)) {
                case 0x1:
                    if (resumed) {
                        setFabMenuVisibility(View.GONE);
                        toolbar.setVisibility(View.GONE);
                        searchBar.setVisibility(View.VISIBLE);
                        searchInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                        TabListener target = null;
                        if (currentTab == MainTab.CHANNELS) {
                            target = channelsFragment;
                            if (target == null) return;
                        } else if (currentTab == MainTab.CHAT) {
                            target = conversationFragment;
                            if (target == null) return;
                        } else if (currentTab == MainTab.FRIENDS) {
                            target = friendsFragment;
                            if (target == null) return;
                        } else {
                            return;
                        }
                        target.onSearchOpened();
                    }
                    break;
                case 0x2:
                    hideSearch();
                    break;
                case 0x3:
                    clearSearchText();
                    break;
            }
        }
    };

    public long lastBackPressTime = 0;
    public long backPressCount = 0;

    //-------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("LOGTIMEEXEC", " MainActivity onCreate start " + System.currentTimeMillis());
        super.onCreate(null);

        if (MyHeartJni.b == 1) {
            Intent intent = new Intent().setClassName(this, "tv.ip.my.activities.MissingPlatform");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);

            controller.state = AppController.ActivityState.UNKNOW;

            startActivity(intent);
            finish();
            finish(); // exit activity main
            return;
        }


        if (!controller.isReadyForChat()) {
            exitToLogin();
            return;
        }

        if (ApiHelper.instance.getString("accepted_terms_version") == null) {
            exitToLogin();
            return;
        }

        controller.refreshDeviceSession();

        if (controller.isHidden()) {
            exitToLogin();
            return;
        }
        controller.checkProfile(this);

        controller.loadUserData();

        if (savedInstanceState == null) {
            controller.state = AppController.ActivityState.MAIN;
        }

        setContentView(R.layout.activity_my_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        LocalBroadcastManager.getInstance(this).registerReceiver(enterChannelReceiver, new IntentFilter("REQUEST_ENTER_CHANNEL"));
        LocalBroadcastManager.getInstance(this).registerReceiver(searchBarActionReceiver, new IntentFilter("SEARCH_BAR_ACTIONS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("SET_LOCATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(conversationTabReceiver, new IntentFilter("SET_CONVERSATION_TAB"));
        LocalBroadcastManager.getInstance(this).registerReceiver(closeDrawerReceiver, new IntentFilter("CLOSE_DRAWER_VIEW"));

        /*
         * Check the device to make sure it has the Google Play Services APK.
         */
        if (checkPlayServices()) {
            new Handler(Looper.getMainLooper()).postDelayed(new PlayServicesTask(this), 1000);
        }

        // initiate search bar

        searchBar = (ViewGroup) this.findViewById(R.id.search_bar);

        connectingInfo = this.findViewById(R.id.connecting_info);
        connectingInfoText = (TextView) this.findViewById(R.id.connecting_info_txt);

        searchInput = (EditText) this.findViewById(R.id.search_input);

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {

                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            if (searchInput.length() > 0) {

                                if (channelsFragment != null && currentTab == MainTab.CHANNELS) {
                                    channelsFragment.onSearch(searchInput.getText().toString(), true);
                                } else if (conversationFragment != null && currentTab == MainTab.CHAT) {
                                    conversationFragment.onSearch(searchInput.getText().toString(), true);
                                } else if (friendsFragment != null && currentTab == MainTab.FRIENDS) {
                                    friendsFragment.onSearch(searchInput.getText().toString(), true);
                                }

                                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                            } else {
                                clearSearchText();
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        if (searchInput.length() > 0) {
                            if (channelsFragment != null && currentTab == MainTab.CHANNELS) {
                                channelsFragment.onSearch(searchInput.getText().toString(), true);
                            } else if (conversationFragment != null && currentTab == MainTab.CHAT) {
                                conversationFragment.onSearch(searchInput.getText().toString(), true);
                            } else if (friendsFragment != null && currentTab == MainTab.FRIENDS) {
                                friendsFragment.onSearch(searchInput.getText().toString(), true);
                            }
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                        } else {
                            clearSearchText();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (channelsFragment != null && currentTab == MainTab.CHANNELS) {
                        channelsFragment.onSearch(s, false);
                    }
                }
                if (s.length() > 0) {
                    if (conversationFragment != null && currentTab == MainTab.CHAT) {
                        conversationFragment.onSearch(s, false);
                    }
                }
                if (s.length() > 0) {
                    if (friendsFragment != null && currentTab == MainTab.FRIENDS) {
                        friendsFragment.onSearch(s, false);
                    }
                }
                if (s.length() == 0) {
                    clearSearchText();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // initiate toolbar

        toolbar = (Toolbar) this.findViewById(R.id.app_bar);

        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        ImageButton btnCloseSearch = (ImageButton) this.findViewById(R.id.btn_close_search);

        if (btnCloseSearch != null) {
            btnCloseSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSearch();
                }
            });
        }

        ImageButton btnClearSearch = (ImageButton) this.findViewById(R.id.btn_clear_search);

        if (btnClearSearch != null) {
            btnClearSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (searchInput.getText().length() > 0) {
                        clearSearchText();
                    } else {
                        hideSearch();
                    }
                }
            });
        }

        // initiate drawer layout

        drawerLayout = (DrawerLayout) findViewById(R.id.root);
        profileMenu = (ProfileNavigationMenu) findViewById(R.id.profile_navigation_menu);

        avatarView = (SimpleDraweeView) this.findViewById(R.id.avatar);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                drawerLayout.openDrawer(Gravity.START, true);
            }
        });

        // initiate fab

        fabMenu = (FloatingActionMenu) this.findViewById(R.id.btn_floating_action_menu);

        liveButton = (FloatingActionButton) this.findViewById(R.id.btn_live);
        videoConferenceButton = (FloatingActionButton) this.findViewById(R.id.btn_video_conference);
        audioConferenceButton = (FloatingActionButton) this.findViewById(R.id.btn_audio_conference);
        searchPeopleButton = (FloatingActionButton) this.findViewById(R.id.btn_search_people);
        invitePeopleButton = (FloatingActionButton) this.findViewById(R.id.btn_invite_people);
        newChatButton = (FloatingActionButton) this.findViewById(R.id.btn_new_chat);
        newBroadcastButton = (FloatingActionButton) this.findViewById(R.id.btn_new_broadcast);
        newGroupButton = (FloatingActionButton) this.findViewById(R.id.btn_new_group);

        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    fabMenu.setClickable(true);

                    fabMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fabMenu.close(true);
                        }
                    });
                } else {
                    fabMenu.setClickable(false);
                }

            }
        });

        liveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
        );

        audioConferenceButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissions(audioPermissionListener, Manifest.permission.RECORD_AUDIO);
                        fabMenu.close(true);
                    }
                }
        );

        videoConferenceButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoRequested = false;
                        requestPermissions(cameraPermissionListener, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
                        fabMenu.close(true);
                    }
                }
        );

        newChatButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickUsers(TYPE);
                        fabMenu.close(true);
                    }
                }
        );

        newBroadcastButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyMainActivity.this, MyGroupProfileActivity.class);
                        intent.putExtra("EXTRA_IS_BROADCAST", true);
                        startActivity(intent);
                        fabMenu.close(true);
                    }
                }
        );

        newGroupButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyMainActivity.this, MyGroupProfileActivity.class);
                        startActivity(intent);
                        fabMenu.close(true);
                    }
                }
        );


        searchPeopleButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyMainActivity.this, MySearchUserList.class);
                        startActivity(intent);
                        fabMenu.close(true);
                    }
                }
        );

        invitePeopleButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.shareText(MyMainActivity.this,
                                getResources().getString(R.string.invite_friend_msg)
                                        .replace("$LINK_INVITE_FRIEND$",
                                                controller.application.getString(R.string.invite_url) + ApiHelper.instance.getString("invite_token")));
                        fabMenu.close(true);
                    }
                }
        );

        // initiate nav bar

        channelsNavButton = (BottomNavigationButton) this.findViewById(R.id.nav_channels_btn);
        classesNavButton = (BottomNavigationButton) this.findViewById(R.id.nav_classes_btn);
        conversationNavButton = (BottomNavigationButton) this.findViewById(R.id.nav_conversation_btn);
        peopleNavButton = (BottomNavigationButton) this.findViewById(R.id.nav_people_btn);
        extraNavButton = (BottomNavigationButton) this.findViewById(R.id.nav_extra_1_btn);

        channelsNavButton.setIcon(R.drawable.ic_list_24dp);
        channelsNavButton.setLabel(getResources().getString(R.string.nav_channels_label));

        classesNavButton.setIcon(controller.config.getClassesIcon(this));
        classesNavButton.setLabel("Turmas");

        conversationNavButton.setIcon(R.drawable.ic_chat_white_24dp);
        conversationNavButton.setLabel(getString(R.string.nav_conversation_label));

        peopleNavButton.setIcon(R.drawable.ic_people_black_24dp);
        peopleNavButton.setLabel(getString(R.string.nav_people_label));

        extraNavButton.setIcon(controller.config.getExtraIcon(this));
        extraNavButton.setLabel("Outros");

        channelsNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTabReady(MyMainActivity.this)) {
                    navigateTo(MainTab.CHANNELS);
                }
            }
        });

        conversationNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTabReady(MyMainActivity.this)) {
                    navigateTo(MainTab.CHAT);
                }
            }
        });

        classesNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTabReady(MyMainActivity.this)) {
                    navigateTo(MainTab.CLASSES);
                }
            }
        });

        peopleNavButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isTabReady(MyMainActivity.this)) {
                            navigateTo(MainTab.FRIENDS);
                        }
                    }
                }
        );

        extraNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(MainTab.EXTRA_TAB);
            }
        });

        switch (controller.config.lastTab.ordinal()) {
            case 0:
                navigateTo(MainTab.CHANNELS);
                break;
            case 1:
                navigateTo(MainTab.CLASSES);
                break;
            case 2:
                navigateTo(MainTab.CHAT);
                break;
            case 3:
                navigateTo(MainTab.CHANNELS);
                break;
            case 4:
                navigateTo(MainTab.EXTRA_TAB);
                break;
            default:
                navigateTo(MainTab.CHANNELS);
                break;
        }

        updateFabVisibility(MainTab.CHANNELS);

        controller.sendPresence();

        // Delete notice messages with status 5 from my_private_message

        synchronized (ApiHelper.instance) {
            SQLiteDatabase db = ApiHelper.instance.getWritableDatabase();
            String where = String.format("%s=? AND %s=?", "notice", "status");
            String[] whereArgs = {String.valueOf(1), String.valueOf(5)};
            try {
                db.delete("my_private_message", where, whereArgs);
            } catch (SQLiteException e) {
                AppLog.error(e);
            }
        }
        controller.clearMediaFolder();

        hideSearch();

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                profileMenu.refresh();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (isBusy())
                    return;

                TextView followers_txt = profileMenu.followersView;
                int followerCount;
                synchronized (ApiHelper.instance) {
                    String query = String.format("SELECT COUNT(*) AS count FROM %s WHERE %s=1", "my_user", "follower");
                    SQLiteDatabase db = ApiHelper.instance.getReadableDatabase();
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery(query, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                        }
                        if (cursor != null && cursor.getCount() > 0) {
                            followerCount = cursor.getInt(cursor.getColumnIndex("count"));
                        } else {
                            followerCount = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        followerCount = 0;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                String followerValue = AppController.formatCount(followerCount, true);
                followers_txt.setText(followerValue);

                TextView following_txt = profileMenu.followingView;
                int followingCount;
                synchronized (ApiHelper.instance) {
                    String query = String.format("SELECT COUNT(*) AS count FROM %s WHERE %s=1", "my_user", "following");
                    SQLiteDatabase db = ApiHelper.instance.getReadableDatabase();
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery(query, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                        }
                        if (cursor != null && cursor.getCount() > 0) {
                            followingCount = cursor.getInt(cursor.getColumnIndex("count"));
                        } else {
                            followingCount = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        followingCount = 0;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                String followingValue = AppController.formatCount(followingCount, true);
                following_txt.setText(followingValue);


                String myName = profileMenu.controller.config.currentUser.getName();

                if (myName.isEmpty()) {
                    profileMenu.nameRow.setVisibility(View.GONE);
                } else {
                    profileMenu.nameText.setText(myName);
                    profileMenu.nameRow.setVisibility(View.VISIBLE);
                }

                String status = profileMenu.controller.config.currentUser.status;

                if (status.isEmpty()) {
                    profileMenu.statusRow.setVisibility(View.GONE);
                } else {
                    profileMenu.statusText.setText(status);
                    profileMenu.statusRow.setVisibility(View.VISIBLE);
                }

                profileMenu.divider.setVisibility(View.GONE);

                if (profileMenu.controller.config.avatarUrl != null) {
                    profileMenu.avatarLayout.setVisibility(View.VISIBLE);
                } else {
                    profileMenu.avatarLayout.setVisibility(View.GONE);
                }
                if (profileMenu.logoutButton != null) {
                    profileMenu.logoutButton.setVisibility(View.GONE);

                    AppController baseApp = profileMenu.controller;

                    if (baseApp.config.logoutEnabled && baseApp.serverList.enabled) {
                        profileMenu.logoutButton.setVisibility(View.VISIBLE);

                        profileMenu.logoutButton.setOnClickListener(new LogoutClickListener(profileMenu));
                    }
                }

                getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                profileMenu.infoRow1.setVisibility(View.GONE);
                profileMenu.infoRow2.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
        });

        try {
            controller.contactsManager.refresh(false);
        } catch (JSONException e) {
        }

        controller.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Boolean deleted = ApiHelper.instance.getBooleanPref("GLOBAL_DB_CLEAR_FORBIDDEN_MESSAGES_KEY");
                if (deleted == null || !deleted) {
                    boolean result = false;
                    synchronized (ApiHelper.instance) {
                        SQLiteDatabase db = ApiHelper.instance.getWritableDatabase();
                        String query = String.format("DELETE FROM %s WHERE %s %s AND %s = 0",
                                "my_private_message", "target_user", "NOT LIKE \"%-am\"", "is_group");
                        Log.d("DBLOG", "clearAllForbiddenMessages: " + query);
                        try {
                            db.execSQL(query);
                            result = true;
                        } catch (SQLiteException e) {
                            AppLog.error(e);
                        }
                    }
                    if (result) {
                        ApiHelper.instance.putPref(
                                "GLOBAL_DB_CLEAR_FORBIDDEN_MESSAGES_KEY",
                                Boolean.TRUE);
                    }
                }
            }
        });

        Log.d("LOGTIMEEXEC", " MainActivity onCreate end " + System.currentTimeMillis());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        optionsMenu = menu;

        MenuItem notificationsItem = optionsMenu.findItem(R.id.menu_notifications);
        notificationsItem.setIcon(optionsMenu != null && ApiHelper.instance.hasUnreadInvites() ?
                R.drawable.ic_notifications_active_white_24px : R.drawable.ic_notifications_white_24px);

        if (controller.config.guestMode) {
            notificationsItem.setVisible(false);
        }

        if (controller.config.hasOptionsAccess()) {
            optionsMenu.findItem(R.id.menu_options).setVisible(true);
        } else {
            optionsMenu.findItem(R.id.menu_options).setVisible(false);
        }

        if (getString(R.string.faq_url).isEmpty()) {
            optionsMenu.findItem(R.id.menu_help).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_change_environment) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.change_environment));
            ScrollView scrollView = new ScrollView(this);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            final EditText txtSipServer = new EditText(this);
            final EditText txtMasServer = new EditText(this);
            final EditText txtSipServerPort = new EditText(this);
            final EditText txtQuizServer = new EditText(this);
            final EditText txtContentsServer = new EditText(this);
            final EditText txtCssNick = new EditText(this);
            final EditText txtPpcsNick = new EditText(this);

            final Spinner environmentSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);

            final ArrayList serverList = controller.config.servers;

            ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, serverList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            environmentSpinner.setAdapter(dataAdapter);

            int selectionIndex = 0;

            Long serverType = ApiHelper.instance.getLongPref("server_type_key");

            if (serverType != null && serverType.intValue() != 0) {
                if (serverType.intValue() == 2) {
                    selectionIndex = controller.config.servers.size() - 1;
                }
            }

            environmentSpinner.setSelection(selectionIndex);

            environmentSpinner.setOnItemSelectedListener(new ServerSpinnerListener(this, txtSipServer, txtSipServerPort, txtMasServer, txtQuizServer, txtContentsServer, txtCssNick, txtPpcsNick, serverList));

            txtSipServer.setInputType(InputType.TYPE_CLASS_TEXT);
            txtSipServerPort.setInputType(InputType.TYPE_CLASS_TEXT);
            txtMasServer.setInputType(InputType.TYPE_CLASS_TEXT);
            txtQuizServer.setInputType(InputType.TYPE_CLASS_TEXT);
            txtContentsServer.setInputType(InputType.TYPE_CLASS_TEXT);
            txtCssNick.setInputType(InputType.TYPE_CLASS_TEXT);
            txtPpcsNick.setInputType(InputType.TYPE_CLASS_TEXT);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            int marginLeftRight = 24;
            int marginTopBottom = 3;

            lp.setMargins((int) (marginLeftRight * getResources().getDisplayMetrics().density),
                    (int) (marginTopBottom * getResources().getDisplayMetrics().density),
                    (int) (marginLeftRight * getResources().getDisplayMetrics().density),
                    (int) (marginTopBottom * getResources().getDisplayMetrics().density));

            environmentSpinner.setLayoutParams(lp);
            txtSipServer.setLayoutParams(lp);
            txtMasServer.setLayoutParams(lp);
            txtQuizServer.setLayoutParams(lp);
            txtSipServerPort.setLayoutParams(lp);
            txtContentsServer.setLayoutParams(lp);
            txtCssNick.setLayoutParams(lp);
            txtPpcsNick.setLayoutParams(lp);

            LinearLayout.LayoutParams lbp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            lbp.setMargins((int) (marginLeftRight * getResources().getDisplayMetrics().density),
                    (int) (marginTopBottom * 2 * getResources().getDisplayMetrics().density),
                    (int) (marginLeftRight * getResources().getDisplayMetrics().density),
                    (int) (-10 * getResources().getDisplayMetrics().density));

            TextView environmentLabel = new TextView(this);
            String label = getString(R.string.select_environment);
            environmentLabel.setText(String.format("%s :", label));
            linearLayout.addView(environmentLabel, lp);
            linearLayout.addView(environmentSpinner, lp);

            TextView sipServerLabel = new TextView(this);
            label = getString(R.string.sip_server);
            sipServerLabel.setText(String.format("%s :", label));
            linearLayout.addView(sipServerLabel, lbp);
            linearLayout.addView(txtSipServer, lp);

            txtSipServer.setEnabled(true);

            TextView sipServerPortLabel = new TextView(this);
            label = getString(R.string.sip_server_port);
            sipServerPortLabel.setText(String.format("%s :", label));
            linearLayout.addView(sipServerPortLabel, lbp);
            linearLayout.addView(txtSipServerPort, lp);

            txtSipServerPort.setEnabled(true);

            TextView masServerLabel = new TextView(this);
            label = getString(R.string.mas_server);
            masServerLabel.setText(String.format("%s :", label));
            linearLayout.addView(masServerLabel, lbp);
            linearLayout.addView(txtMasServer, lp);

            TextView quizServerLabel = new TextView(this);
            label = getString(R.string.quiz_server);
            quizServerLabel.setText(String.format("%s :", label));
            linearLayout.addView(quizServerLabel, lbp);
            linearLayout.addView(txtQuizServer, lp);

            TextView contentServerLabel = new TextView(this);
            label = getString(R.string.content_server);
            contentServerLabel.setText(String.format("%s :", label));
            linearLayout.addView(contentServerLabel, lbp);
            linearLayout.addView(txtContentsServer, lp);

            TextView cssNickLabel = new TextView(this);
            cssNickLabel.setText("CSS nick");
            linearLayout.addView(cssNickLabel, lbp);
            linearLayout.addView(txtCssNick, lp);

            TextView ppcsNickLabel = new TextView(this);
            ppcsNickLabel.setText("PPCS nick");
            linearLayout.addView(ppcsNickLabel, lbp);
            linearLayout.addView(txtPpcsNick, lp);

            scrollView.addView(linearLayout);

            builder.setView(scrollView);
            builder.setPositiveButton(getString(R.string.apply), new ServerSettingsSaveListener(this, txtSipServer, txtSipServerPort, txtMasServer, txtQuizServer, txtContentsServer, txtCssNick, txtPpcsNick));
            builder.setNegativeButton(getString(R.string.cancel), new ServerSettingsCancelListener(this));
            builder.show();
        } else if (id == R.id.menu_notifications) {
            startActivity(new Intent(this, MyNotificationListActivity.class));
        } else if (id == R.id.menu_about) {
            int versionNumber = 0;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionNumber = pInfo.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }

            String version_label = getResources().getString(R.string.version);
            String version_info = String.format("%s: %s revision: %d",
                    version_label, controller.config.versionName, versionNumber) + " [" + MyHeartJni.c + "]";
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.about)
                    .setMessage(version_info)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if (id == R.id.menu_log) {
            startActivity(new Intent(this, LogActivity.class));
        } else if (id == R.id.menu_clear_cache) {
            try {
                AppController.deleteRecursive(this.getCacheDir());
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppController.clearImageCaches();
            controller.clearChannels();
            controller.clearCookies();
            if (controller.webView != null) {
                controller.webView.reload();
            }
        } else if (id == R.id.menu_clear_chat_flag) {
            ApiHelper.instance.removePref("GLOBAL_DB_CLEAR_FORBIDDEN_MESSAGES_KEY");
        } else if (id == R.id.menu_help) {

            String faqUrl = getString(R.string.faq_url);
            if (!faqUrl.isEmpty()) {
                Intent helpIntent = new Intent(this, MyWebViewActivity.class);
                helpIntent.putExtra("HREF", faqUrl);
                helpIntent.putExtra("ENABLE_CHAT", false);
                helpIntent.putExtra("ENABLE_INVITE", false);
                helpIntent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);

                startActivity(helpIntent);
            }
        }

        if (ApiHelper.instance.getBooleanPref("GLOBAL_DB_CLEAR_FORBIDDEN_MESSAGES_KEY") == null) {
            optionsMenu.findItem(R.id.menu_clear_chat_flag).setVisible(false);
        } else {
            optionsMenu.findItem(R.id.menu_clear_chat_flag).setVisible(true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        Log.d("LOGTIMEEXEC", " MainActivity onResume start " + System.currentTimeMillis());
        SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
        boolean hasToOpenConv = prefs.getBoolean("open_conversations", false) && !controller.config.guestMode;
        Log.d("LOGTIMEEXEC", " MainActivity onResume before super " + System.currentTimeMillis());
        super.onResume();
        Log.d("LOGTIMEEXEC", " MainActivity onResume after super " + System.currentTimeMillis());
        if (optionsMenu != null) {

            if (controller.config.hasOptionsAccess()) {
                optionsMenu.findItem(R.id.menu_options).setVisible(true);
            } else {
                optionsMenu.findItem(R.id.menu_options).setVisible(false);
            }

            MenuItem notificationsItem = optionsMenu.findItem(R.id.menu_notifications);
            notificationsItem.setIcon(ApiHelper.instance.hasUnreadInvites() ?
                    R.drawable.ic_notifications_active_white_24px : R.drawable.ic_notifications_white_24px);

            if (controller.config.guestMode) {
                notificationsItem.setVisible(false);
            }
        }

        if (controller.audioEnabled) {
            if (AppController.debugLogging) {
                connectingInfo.setVisibility(View.GONE);
            }
        } else {
            if (AppController.debugLogging) {
                connectingInfo.setVisibility(View.VISIBLE);
                connectingInfoText.setText(String.format(Locale.ENGLISH, "%s %s:%d",
                        getString(R.string.connecting),
                        controller.getServerHost(), controller.getServerPort()));
            }
        }

        if (controller.channelId == null || controller.channelId.isEmpty()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else { // in channel
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        controller.state = AppController.ActivityState.MAIN;

        if (hasToOpenConv && controller.activity != null) {
            String className = controller.activity.getClass().getCanonicalName();

            if (className.equalsIgnoreCase(MyMainActivity.class.getCanonicalName())) {

                // Navigate to conversation

                navigateTo(MainTab.CHAT);
                if (conversationFragment != null) {
                    conversationFragment.onChatNotification(null);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("open_conversations");
                editor.apply();
            }
        }

        scheduleBadgeUpdate(true);

        if (pendingTab != null) {
            navigateTo(pendingTab);
            pendingTab = null;
        }

        if (!controller.config.guestMode) {
            controller.requestMessages(false);
        }

        peopleNavButton.setVisibility(View.GONE);

        if(controller.config.guestMode) {
            conversationNavButton.setVisibility(View.GONE);
        } else {
            conversationNavButton.setVisibility(View.VISIBLE);
        }

        classesNavButton.setVisibility(View.VISIBLE);

        extraNavButton.setVisibility(View.VISIBLE);

        if (controller.isPhoneStateAllowed()) {
            showPhoneStateFragment();
        }

        avatarView.setImageURI(controller.config.buildAvatarUrl(controller.getBaseId()));

        profileMenu.profileImage.setImageURI(Uri.parse(profileMenu.controller.config.buildAvatarUrl(profileMenu.controller.getBaseId())));
        profileMenu.displayNameView.setText(profileMenu.controller.getBaseId());
        profileMenu.userIdView.setText(profileMenu.controller.config.currentUser.userId);
        Log.d("LOGTIMEEXEC", " MainActivity onResume end " + System.currentTimeMillis());
    }

    public final boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i("MyMainActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    public final void navigateTo(MainTab tab) {

        if (!resumed) {
            pendingTab = tab;
            return;
        }
        Log.d("MyMainActivity", "navigateTo");

        FragmentManager fm = getSupportFragmentManager();

        // Begin the transaction
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment;

        switch (currentTab) {
            case CHANNELS:
                channelsNavButton.setSelected(false);

                fragment = getSupportFragmentManager().findFragmentByTag(CHANNEL_LIST_TAG);

                if (fragment != null && fragment.isAdded()) {
                    ft.hide(fragment);
                }

                break;
            case CHAT:

                conversationNavButton.setSelected(false);


                fragment = getSupportFragmentManager().findFragmentByTag(CONVERSATION_LIST_TAG);

                if (fragment != null && fragment.isAdded()) {
                    ft.hide(fragment);
                }

                break;
            case CLASSES:

                classesNavButton.setSelected(false);

                fragment = getSupportFragmentManager().findFragmentByTag(CLASSES_LIST_TAG);

                if (fragment != null && fragment.isAdded()) {
                    ft.hide(fragment);
                }
                break;
            case FRIENDS:
                peopleNavButton.setSelected(false);

                fragment = getSupportFragmentManager().findFragmentByTag(FRIEND_LIST_TAG);

                if (fragment != null && fragment.isAdded()) {
                    ft.hide(fragment);
                }

                break;
            case EXTRA_TAB:
                extraNavButton.setSelected(false);

                fragment = getSupportFragmentManager().findFragmentByTag(WEBVIEW_TAG);

                if (fragment != null && fragment.isAdded()) {
                    ft.remove(fragment);
                }
        }

        switch (tab) {
            case CHANNELS:
                channelsNavButton.setSelected(true);

                fragment = getSupportFragmentManager().findFragmentByTag(CHANNEL_LIST_TAG);

                if (fragment != null && fragment.isAdded()) {
                    ft.show(fragment);
                } else {
                    fragment = new ChannelListFragment();
                    ft.add(R.id.fragment_container, fragment, CHANNEL_LIST_TAG);
                }

                if (channelsFragment != null) {
                    channelsFragment.onTabSelected();

                    if (currentTab == tab) {
                        channelsFragment.onTabReselected();
                    }
                }

                break;
            case CHAT:

                conversationNavButton.setSelected(true);

                fragment = getSupportFragmentManager().findFragmentByTag(CONVERSATION_LIST_TAG);

                if (fragment != null && fragment.isAdded()) {
                    ft.show(fragment);
                } else {
                    fragment = new ConversationListFragment();
                    ft.add(R.id.fragment_container, fragment, CONVERSATION_LIST_TAG);
                }

                if (conversationFragment != null) {
                    conversationFragment.onTabSelected();
                    if (currentTab == tab){
                        conversationFragment.onTabReselected();
                    }
                }

                break;
            case CLASSES:

                classesNavButton.setSelected(true);

                fragment = getSupportFragmentManager().findFragmentByTag(CLASSES_LIST_TAG);


                if (fragment != null && fragment.isAdded()) {
                    ft.show(fragment);
                } else {
                    fragment = ClassesListFragment.newInstance(TYPE);
                    ft.add(R.id.fragment_container, fragment, CLASSES_LIST_TAG);
                }
                if (classesFragment != null) {
                    classesFragment.onTabSelected();

                    if (currentTab == tab) {
                        classesFragment.onTabReselected();
                    }
                }
                break;
            case FRIENDS:

                peopleNavButton.setSelected(true);

                fragment = getSupportFragmentManager().findFragmentByTag(FRIEND_LIST_TAG);

                if (fragment != null && fragment.isAdded()) {
                    ft.show(fragment);
                } else {
                    fragment = new FriendListFragment();
                    ft.add(R.id.fragment_container, fragment, FRIEND_LIST_TAG);
                }

                if (friendsFragment != null) {
                    friendsFragment.onTabSelected();

                    if (currentTab == tab) {
                        friendsFragment.onTabReselected();
                    }
                }

                break;
            case EXTRA_TAB:

                extraNavButton.setSelected(true);

                fragment = WebViewFragment.newInstance(controller.config.getWebViewUrl(), true);

                ft.add(R.id.fragment_container, fragment, WEBVIEW_TAG);

                if (extraTabFragment != null) {
                    extraTabFragment.onTabSelected();

                    if (currentTab == tab) {
                        extraTabFragment.onTabReselected();
                    }
                }
        }

        ft.commit();

        if (toolbar.getVisibility() == View.GONE) {
            hideSearch();
        }

        updateFabVisibility(tab);

        currentTab = tab;
        controller.config.lastTab = tab;
        ApiHelper.instance.putIntPref("last_tab_key", tab.ordinal());

        if (!controller.config.isFabSuppressed()) {
            fabMenu.showMenuButton(true);
        }
    }


    public interface TabListener {
        void onUserRelations(Event event);

        void onChatNotification(Event event);

        void onTabReselected();

        void onTabSelected();

        void onSearch(CharSequence charSequence, boolean submitted);

        void onRegisterStatus(boolean enabled, boolean networkEnabled, boolean isDefault);

        void onMessageAck(Event event);

        void onSearchCleared();

        void onCallingChanged(boolean enabled);

        boolean handleBackPressed();

        void refresh();

        void onSearchClosed();

        void onMessageStatus(long messageId, int status, boolean isOldEvent);

        void onSearchOpened();
    }

    /**
     * The TabListener as the conversations, classes and web fragments implement it: their own
     * method names, each reached from the TabListener method of the same job, and events as
     * ActivityEvent (Event is one). Each fragment overrides the names it uses.
     */
    public interface ListFragmentCallbacks extends TabListener {
        default void onUserRelationsReceived(ActivityEvent event) {
        }

        default void onChatNotification(ActivityEvent event) {
        }

        default void onCtcpAck(ActivityEvent event) {
        }

        /** The tab was chosen again: back to the top. */
        default void onChatCleared() {
        }

        default void onFragmentShown() {
        }

        default void applySearchFilter(CharSequence text, boolean submitted) {
        }

        default void clearFilter() {
        }

        default void resetSearch() {
        }

        /** The search bar opened. */
        default void onTypingStarted() {
        }

        default void applyFilter() {
        }

        default void onConnectionStateChanged(boolean registered, boolean networkEnabled, boolean isDefault) {
        }

        default void onConnectivityChanged(boolean calling) {
        }

        default void onVisibilityChanged(boolean calling) {
        }

        default void setSearchVisible(boolean calling) {
        }

        /** Back was pressed: true when the fragment took it. */
        default boolean isSearchActive() {
            return false;
        }

        default void refreshList() {
        }

        default void onMessageStatusChanged(long messageId, int status, boolean isOldEvent) {
        }

        @Override
        default void onUserRelations(Event event) {
            onUserRelationsReceived(event);
        }

        @Override
        default void onChatNotification(Event event) {
            onChatNotification((ActivityEvent) event);
        }

        @Override
        default void onMessageAck(Event event) {
            onCtcpAck(event);
        }

        @Override
        default void onTabReselected() {
            onChatCleared();
        }

        @Override
        default void onTabSelected() {
            onFragmentShown();
        }

        @Override
        default void onSearch(CharSequence charSequence, boolean submitted) {
            applySearchFilter(charSequence, submitted);
        }

        @Override
        default void onSearchCleared() {
            clearFilter();
        }

        @Override
        default void onSearchClosed() {
            resetSearch();
        }

        @Override
        default void onSearchOpened() {
            onTypingStarted();
            applyFilter();
        }

        @Override
        default void onRegisterStatus(boolean enabled, boolean networkEnabled, boolean isDefault) {
            onConnectionStateChanged(enabled, networkEnabled, isDefault);
        }

        @Override
        default void onCallingChanged(boolean enabled) {
            onConnectivityChanged(enabled);
            onVisibilityChanged(enabled);
            setSearchVisible(enabled);
        }

        @Override
        default boolean handleBackPressed() {
            return isSearchActive();
        }

        @Override
        default void refresh() {
            refreshList();
        }

        @Override
        default void onMessageStatus(long messageId, int status, boolean isOldEvent) {
            onMessageStatusChanged(messageId, status, isOldEvent);
        }
    }

    @Override
    public void onChannelsFragmentAttached(TabListener fragment) {
        channelsFragment = fragment;
    }


    public static boolean isTabReady(MyMainActivity act) {
        if (act.currentTab == MainTab.CHANNELS && act.channelsFragment == null)
            return false;
        if (act.currentTab == MainTab.CHAT && act.conversationFragment == null)
            return false;
        if (act.currentTab == MainTab.CLASSES && act.classesFragment == null)
            return false;
        if (act.currentTab == MainTab.FRIENDS && act.friendsFragment == null)
            return false;
        if (act.currentTab == MainTab.EXTRA_TAB && act.extraTabFragment == null)
            return false;
        return true;
    }

    public final void showPhoneStateFragment() {
        if (isBusy()) return;

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }

        FragmentManager fm = getSupportFragmentManager();

        // Begin the transaction
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.root, new PhoneStateFragment());
        ft.addToBackStack(PHONE_STATE_FRAGMENT_TAG);
        ft.commit();
    }

    @Override
    public void requestPhoneStatePermission() {
        requestPermissions(phoneStatePermissionListener, Manifest.permission.READ_PHONE_STATE);
    }

    public void scheduleBadgeUpdate(boolean immediate) {
        handler.removeCallbacks(badgeUpdater);
        if (immediate) {
            handler.post(badgeUpdater);
        } else {
            handler.postDelayed(badgeUpdater, 1000);
        }
    }

    public final void hideSearch() {
        setFabMenuVisibility(View.VISIBLE);
        searchBar.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        clearSearchText();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        TabListener target = null;
        if (currentTab == MainTab.CHANNELS) {
            target = channelsFragment;
            if (target == null) return;
        } else if (currentTab == MainTab.CHAT) {
            target = conversationFragment;
            if (target == null) return;
        } else if (currentTab == MainTab.FRIENDS) {
            target = friendsFragment;
            if (target == null) return;
        } else {
            return;
        }
        target.onSearchClosed();
    }

    public PermissionListener audioPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            guardAndPickUsers(MyMainActivity.this, true);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    public PermissionListener cameraPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            if (videoRequested) {
                guardAndCreateChannel(MyMainActivity.this);
            } else {
                guardAndPickUsers(MyMainActivity.this, false);
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    public PermissionListener phoneStatePermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            controller.startSponsor();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            controller.startSponsor();
        }
    };

    public final void pickUsers(int mode) {
        Intent intent = new Intent(this, MyUserListActivity.class);
        intent.putExtra("EXTRA_TYPE", TYPE);

        if(mode == 2) {
            intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
        } else {
            intent.putExtra("ACTION_CHOSE", true);
        }

        startActivityForResult(intent, mode);
    }

    public final void refreshChatAndFriends() {
        if (conversationFragment != null) {
            conversationFragment.refresh();
        }
        if (friendsFragment != null) {
            friendsFragment.refresh();
        }
    }

    public final void refreshFriendsAndChat() {
        if (conversationFragment != null) {
            conversationFragment.refresh();
        }
        if (friendsFragment != null) {
            friendsFragment.refresh();
        }
    }

    public final void showRecordingIndicator() {
        if (conversationFragment != null) {
            conversationFragment.refresh();
        }
    }

    public final void showTypingIndicator() {
        if (conversationFragment != null) {
            conversationFragment.refresh();
        }
    }

    @Override
    public ConnectionListener createConnectionListener() {
        return new ConnectionListener(this) {
            @Override
            public void onEvent(Event event) {
                handleEvent(event);

                if (event.type == Event.Type.NOTIFICATION_GET_USER_INFO) {
                    try {
                        JSONObject user = ((JSONObject) event.payload);
                        String role = user.optString("role");

                        controller.config.setRole(role, true);

                        if (controller.config.hasOptionsAccess()) {
                            if (optionsMenu != null) {
                                optionsMenu.findItem(R.id.menu_options).setVisible(true);
                            }
                        } else {
                            if (optionsMenu != null) {
                                optionsMenu.findItem(R.id.menu_options).setVisible(false);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

            @Override
            public void onConnectionChanged() {
                refreshConnectionUi();
            }

            @Override
            public void onLogin(boolean status, boolean welcomeMessage, String message) {

                onLoginResult(status, welcomeMessage, message, true);
                try {
                    if (extraTabFragment != null) {
                        extraTabFragment.refresh();
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onRegisterStatus(boolean registered, boolean isDefault) {
                TabListener target = channelsFragment;
                if (target != null) {
                    target.onRegisterStatus(registered, true, isDefault);
                }
            }

            @Override
            public void onConnected(long time) {
                super.onConnected(time);

                if (AppController.debugLogging) {
                    connectingInfoText.setText(String.format("connected %s:%d in: %dms",
                            controller.getServerHost(),
                            controller.getServerPort(),
                            time));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectingInfo.setVisibility(View.GONE);
                        }
                    }, 15000);
                }

            }

            @Override
            public void onConnecting() {
                if (AppController.debugLogging) {
                    connectingInfo.setVisibility(View.VISIBLE);
                    connectingInfoText.setText(String.format("%s %s:%d",
                            getString(R.string.connecting),
                            controller.getServerHost(), controller.getServerPort()));
                }
            }

            @Override
            public void onAuthenticating() {
                if (AppController.debugLogging) {
                    connectingInfo.setVisibility(View.VISIBLE);
                    connectingInfoText.setText(String.format("%s %s:%d",
                            getString(R.string.authenticating),
                            controller.getServerHost(), controller.getServerPort()));
                }
            }

            @Override
            public void onCallingChanged(boolean calling) {
                TabListener target = channelsFragment;
                if (target != null) {
                    target.onCallingChanged(calling);
                }
            }

            @Override
            public void onPhoneStateCheck() {
                if (controller.isPhoneStateAllowed()) {
                    showPhoneStateFragment();
                }
            }

            @Override
            public void onContactChanged(String nick) {
                refreshChatAndFriends();
            }

            @Override
            public void onFriendChanged(String nick) {
                refreshFriendsAndChat();
            }

            @Override
            public void onNotification(Event event) {
                if (event.type == Event.Type.NOTIFICATION_CHAT) {
                    if (event.room == null) {
                        if (conversationFragment != null) {
                            conversationFragment.onChatNotification(event);
                        }
                        scheduleBadgeUpdate(false);
                    }
                } else if (event.type == Event.Type.N0TIFICATION_INVITE) {
                    if (optionsMenu != null) {
                        optionsMenu.findItem(R.id.menu_notifications).setIcon
                                (ApiHelper.instance.hasUnreadInvites() ?
                                        R.drawable.ic_notifications_active_white_24px : R.drawable.ic_notifications_white_24px);
                    }
                } else if (event.type == Event.Type.NOTIFICATION_CTCP) { // CTCP message
                    if (event.text.contains("PRIVMSGACK") ||
                            event.text.contains("PRIVMSGREADACK") ||
                            event.text.contains("PRIVMSGREADRANGEACK")) {
                        if (conversationFragment != null) {
                            conversationFragment.onMessageAck(event);
                        }
                        scheduleBadgeUpdate(false);
                    } else if (event.text.contains("TYPING")) {
                        showTypingIndicator();
                    } else if (event.text.contains("RECORDING")) {
                        showRecordingIndicator();
                    }
                } else if (event.type == Event.Type.NOTIFICATION_GET_USER_RELATIONS_FROM) {
                    if (friendsFragment != null) {
                        friendsFragment.onUserRelations(event);
                    }
                }
            }

            @Override
            public void onMessageStatusChanged(long messageId, Event.MessageStatus status, boolean isOldEvent) {
                int value = status.ordinal();
                if (conversationFragment != null) {
                    conversationFragment.onMessageStatus(messageId, value, isOldEvent);
                }
                scheduleBadgeUpdate(false);
            }

            @Override
            public void onConversationsChanged() {
                if (conversationFragment != null) {
                    conversationFragment.onChatNotification(null);
                }
                scheduleBadgeUpdate(false);
            }

            @Override
            public void onPlayServicesCheck() {
                if (checkPlayServices()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new PlayServicesTask(MyMainActivity.this), 1000);
                }
            }
        };
    }

    @Override
    public void onFriendsRefresh() {
        if (friendsFragment != null) {
            friendsFragment.refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0x1 && resultCode == RESULT_OK) {
            String nick = data.getStringExtra("nick");
            String name = data.getStringExtra("name");

            if (nick == null || nick.isEmpty()) return;

            Intent messageIntent = new Intent(MyMainActivity.this, MyPrivateMessageActivity.class);
            messageIntent.putExtra("EXTRA_TARGET_USER", nick);
            MyMainActivity.this.startActivity(messageIntent);
        } else if (requestCode == 0x2 && resultCode == RESULT_OK) {
            ArrayList<String> nicks = new ArrayList<String>();
            String json = data.getStringExtra("users");
            if (json != null) {
                try {
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++)
                        nicks.add(array.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            controller.startCall(this, nicks);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(enterChannelReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchBarActionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(conversationTabReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeDrawerReceiver);
    }

    public final void clearSearchText() {
        if (searchInput.getText().length() > 0) {
            searchInput.setText("");
        }

        TabListener target = null;

        if (currentTab == MainTab.CHANNELS) {
            target = channelsFragment;
            if (target == null) return;
        } else if (currentTab == MainTab.CHAT) {
            target = conversationFragment;
            if (target == null) return;
        } else if (currentTab == MainTab.FRIENDS) {
            target = friendsFragment;
            if (target == null) return;
        } else {
            return;
        }

        target.onSearchCleared();
    }

    public final void setFabMenuVisibility(int visible) {
        if (currentTab == MainTab.CHANNELS) {
            liveButton.setVisibility(View.GONE);
        } else if (currentTab == MainTab.CHAT) {
            fabMenu.setVisibility(View.GONE);
        } else {
            fabMenu.setVisibility(visible);
        }
    }

    public final void updateFabVisibility(MainTab tab) {

        liveButton.setVisibility(View.GONE);
        audioConferenceButton.setVisibility(View.GONE);
        videoConferenceButton.setVisibility(View.GONE);
        searchPeopleButton.setVisibility(View.GONE);
        invitePeopleButton.setVisibility(View.GONE);
        newChatButton.setVisibility(View.GONE);
        newGroupButton.setVisibility(View.GONE);
        newBroadcastButton.setVisibility(View.GONE);
        fabMenu.setVisibility(View.GONE);

        if (tab == MainTab.FRIENDS) {
            invitePeopleButton.setVisibility(View.VISIBLE);
            fabMenu.setVisibility(View.VISIBLE);
        }
    }

    public static void guardAndPickUsers(MyMainActivity act, boolean audioMode) {
        if (act.controller.isHidden()) {
            act.closeOverlays();
            act.controller.showRegisterDialog(act, act.getString(R.string.need_register_account_dialog_title));
        } else {
            act.pickUsers(2);
            act.controller.callMode = audioMode;
        }
    }

    public static void guardAndCreateChannel(MyMainActivity act) {
        if (act.controller.isHidden()) {
            act.closeOverlays();
            act.controller.showRegisterDialog(act, act.getString(R.string.need_register_account_dialog_title));
        } else {
            Intent intent = new Intent(act, MyCreateChannelActivity.class);
            act.startActivity(intent);
        }
    }

    public final void exitToLogin() {
        controller.launchRegistration(this);
        finish();
    }

    public void openProfileFragment(String jid) {
        if (isFinishing())
            return;

        if (!controller.config.canShowProfile()) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();

        // Begin the transaction
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = ProfileFragment.newInstance(jid);

        ft.add(R.id.root, fragment);
        ft.addToBackStack(PROFILE_FRAGMENT_TAG);
        ft.commit();

        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {

        // first close floating menu
        if (fabMenu.isOpened()) {
            fabMenu.close(true);
            return;
        }

        // close search
        if (searchBar.getVisibility() == View.VISIBLE) {
            hideSearch();
            return;
        }

        // Close drawer menu
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START, true);
            return;
        }

        if (currentTab == MainTab.EXTRA_TAB) {
            if (extraTabFragment != null && extraTabFragment.handleBackPressed()) {
                backPressCount = 0;
                return;
            }

            long currentTime = System.currentTimeMillis();

            // reset backPressCount if more than 2 seconds between backPressCount
            if (lastBackPressTime != 0 && currentTime > lastBackPressTime + 2000) {
                backPressCount = 0;
            }

            if (backPressCount == 0) {
                Toast.makeText(this, R.string.back_again_to_close_app, Toast.LENGTH_SHORT).show();
                backPressCount++;
                lastBackPressTime = currentTime;
                return;
            }
        }

        super.onBackPressed();
        controller.stopEngine(true);
    }
}
