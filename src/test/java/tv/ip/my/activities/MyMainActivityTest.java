/*
 * Checks MyMainActivity from its controls and callbacks. The areas covered are start-up gates,
 * tabs, the search bar, the action menu, the options menu, the server environment dialog, local
 * broadcasts, connection events and data fetched after start. setUp signs ana in on a local
 * ApiServer with one room and one channel, and sets DISABLE_PHONE_STATE_PERMISSION, which only
 * phoneStatePromptAndProfile removes again. Most tests go through start, which waits for the
 * channel list and then lets the main looper run. The shared AppController instance is read, and
 * changed, directly to fire connection callbacks and to check state.
 */
package tv.ip.my.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.chat.client.db.ApiHelper;
import app.chat.room.ClassesListFragment;
import app.chat.room.ConversationListFragment;
import app.chat.room.WebViewFragment;
import app.controller.AppController;
import platform.client.common.fragments.ChannelListFragment;
import platform.client.common.util.Event;
import platform.client.common.util.MainTab;
import stubs.api.ApiServer;
import stubs.api.ChatApi;
import stubs.api.GroupsApi;
import stubs.api.ProfileApi;
import stubs.api.Json;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;
import tv.ip.myheart.MyHeartJni;

/** The main screen's jobs, from their controls, with the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public class MyMainActivityTest {

    ApiServer server;
    ApiServer.Account ana;
    AppController c;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        ana = AppTestSupport.signIn(server, "12345678909", "01-02-2003", "ana-am");
        // t7 feeds the classes tab and live1 feeds the channel tab, which start waits on.
        ana.rooms.add(Json.object("id", "t7", "title", "7º ano A"));
        ana.channels.add(Json.object("id", "live1", "title", "Aula ao vivo"));
        c = AppController.instance;
        ApiHelper.ChatSettings.setString("DISABLE_PHONE_STATE_PERMISSION", "true");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stop(server);
    }

    /**
     * Alternates 30 short real sleeps with 100 ms of main-looper time each, about 150 ms of real
     * time in all, so background replies can post work and the posted work can then run.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /**
     * Kept so that a test can pause and resume the same screen later.
     */
    org.robolectric.android.controller.ActivityController<MyMainActivity> screen;

    MyMainActivity start() throws Exception {
        // Returns only once channelsFragment exists and the contacts manager holds channels,
        // followed by one idle round.
        MyMainActivity a = (screen = Robolectric.buildActivity(MyMainActivity.class).setup()).get();
        AppTestSupport.waitFor(() -> a.channelsFragment != null && !c.contactsManager.channels.isEmpty());
        idle();
        return a;
    }

    /**
     * Names the next started screen by its component class, or by its action when it has no
     * component, or null when nothing was started.
     */
    static String started(MyMainActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    void broadcast(MyMainActivity a, Intent i) throws Exception {
        LocalBroadcastManager.getInstance(a).sendBroadcast(i);
        idle();
    }

    @Test
    public void startGatesSendToMissingPlatformOrLogin() {
        // MyHeartJni.b is set to 1 for this one create and back to 0 straight after; the screen
        // must start MissingPlatform and finish.
        MyHeartJni.b = 1;
        MyMainActivity a = Robolectric.buildActivity(MyMainActivity.class).create().get();
        MyHeartJni.b = 0;
        assertEquals("tv.ip.my.activities.MissingPlatform", started(a));
        assertTrue(a.isFinishing());
        // The other three gates each send to CustomRegistrationActivity: an empty nickname, no
        // accepted terms version, and a logged-out client; each case undoes the previous one
        // first.
        String login = "tv.ip.my.activities.CustomRegistrationActivity";
        c.apiClient.setNickname("", true); // hidden account
        assertEquals(login, started(Robolectric.buildActivity(MyMainActivity.class).create().get()));
        c.apiClient.setNickname("ana-am", true);
        ApiHelper.instance.putString("accepted_terms_version", null);
        assertEquals(login, started(Robolectric.buildActivity(MyMainActivity.class).create().get()));
        ApiHelper.instance.putString("accepted_terms_version", "1");
        c.apiClient.setLoggedIn(false, true);
        assertEquals(login, started(Robolectric.buildActivity(MyMainActivity.class).create().get()));
    }

    @Test
    public void tabsShowTheirListsAndTheLastTabComesBack() throws Exception {
        MyMainActivity a = start();
        // One channel from setUp, and the people button stays hidden for this account.
        ListView channels = a.findViewById(R.id.list_view);
        assertEquals(1, channels.getAdapter().getCount());
        assertEquals(View.GONE, a.peopleNavButton.getVisibility());

        a.classesNavButton.performClick();
        // The classes fragment is made on first selection and must load the one room t7.
        AppTestSupport.waitFor(() -> a.classesFragment != null && ((ClassesListFragment) a.classesFragment).classes.size() == 1);
        assertEquals(MainTab.CLASSES, a.currentTab);
        assertTrue(a.classesNavButton.isSelected() && !a.channelsNavButton.isSelected());

        // A user with chatting = 1 gives one conversation on the conversations tab.
        ApiHelper.instance.getWritableDatabase().execSQL("INSERT INTO my_user (nick, chatting) VALUES ('bia', 1)");
        a.conversationNavButton.performClick();
        idle();
        ConversationListFragment conversations = (ConversationListFragment) a.conversationFragment;
        AppTestSupport.waitFor(() -> conversations.visibleConversations.size() == 1);

        a.extraNavButton.performClick();
        idle();
        // The extra tab is a WebViewFragment on the configured web view URL.
        assertEquals(c.config.getWebViewUrl(), ((WebViewFragment) a.extraTabFragment).mainUrl);
        a.classesNavButton.performClick();
        idle();
        // Leaving the extra tab removes its fragment by tag, and the classes tab is saved as 1
        // under last_tab_key.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("WEBVIEW_TAG"));
        assertEquals("1", ApiHelper.instance.getString("last_tab_key"));

        // A new screen reopens on the saved classes tab.
        MyMainActivity again = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        idle();
        assertEquals(MainTab.CLASSES, again.currentTab);
    }

    @Test
    public void searchBarFiltersTheCurrentTab() throws Exception {
        // A second channel with an accented title, so a partial lower-case accented term can be
        // filtered.
        ana.channels.add(Json.object("id", "live2", "title", "Ciências"));
        MyMainActivity a = start();
        // refresh makes the contacts manager load both channels before the fragment is read.
        c.contactsManager.refresh(false);
        idle();
        ChannelListFragment channels = (ChannelListFragment) a.channelsFragment;
        assertEquals(2, channels.visibleChannels.size());
        // SEARCH_BAR_ACTIONS with EXTRA_ACTION 1 shows the search bar in place of the toolbar.
        broadcast(a, new Intent("SEARCH_BAR_ACTIONS").putExtra("EXTRA_ACTION", 1));
        assertEquals(View.VISIBLE, a.searchBar.getVisibility());
        assertEquals(View.GONE, a.toolbar.getVisibility());
        // Typing filters as the text changes, with no submit: ciên keeps only Ciências.
        a.searchInput.setText("ciên");
        assertEquals("Ciências", channels.visibleChannels.get(0).title);
        assertEquals(1, channels.visibleChannels.size());
        // The done action keeps the filter; the clear button empties the input, and both channels
        // show again.
        a.searchInput.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        a.findViewById(R.id.btn_clear_search).performClick();
        assertEquals("", a.searchInput.getText().toString());
        assertEquals(2, channels.visibleChannels.size());
        // Closing the bar with text still typed hides it, shows the toolbar again and drops the
        // filter.
        a.searchInput.setText("aula");
        a.findViewById(R.id.btn_close_search).performClick();
        assertEquals(View.GONE, a.searchBar.getVisibility());
        assertEquals(View.VISIBLE, a.toolbar.getVisibility());
        assertEquals(2, channels.visibleChannels.size());
    }

    @Test
    public void actionButtonStartsChatsGroupsSearchInvitesAndConferences() throws Exception {
        MyMainActivity a = start();
        // The action menu is hidden on the channel tab; on the friends tab it shows the invite
        // button and hides new chat.
        assertEquals(View.GONE, a.fabMenu.getVisibility());
        broadcast(a, new Intent("SET_CONVERSATION_TAB").putExtra("EXTRA_TAB", MainTab.FRIENDS.ordinal()));
        assertEquals(MainTab.FRIENDS, a.currentTab);
        assertEquals(View.VISIBLE, a.fabMenu.getVisibility());
        assertNotEquals(View.GONE, a.invitePeopleButton.getVisibility());
        assertEquals(View.GONE, a.newChatButton.getVisibility());

        AppTestSupport.waitFor(() -> ApiHelper.instance.getString("invite_token") != null); // the user info loaded at the start
        // The shared invite text must contain the invite_url string followed by the server's
        // invite token for ana.
        a.invitePeopleButton.performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.invite_url) + ana.inviteToken));

        // New chat picks one user for a result, and returning bia opens her chat.
        a.newChatButton.performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra("ACTION_CHOSE", false));
        shadowOf(a).receiveResult(pick, MyMainActivity.RESULT_OK, new Intent().putExtra("nick", "bia"));
        assertEquals("bia", shadowOf(a).getNextStartedActivity().getStringExtra("EXTRA_TARGET_USER"));

        a.newBroadcastButton.performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("EXTRA_IS_BROADCAST", false));
        a.newGroupButton.performClick();
        assertEquals(MyGroupProfileActivity.class.getName(), started(a));
        a.searchPeopleButton.performClick();
        assertEquals(MySearchUserList.class.getName(), started(a));

        // With microphone and camera granted, the audio button picks several users; the result
        // opens CallActivity with the nicks parsed from the JSON array and audio only set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        a.audioConferenceButton.performClick();
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra("ACTION_CHOSE_MULTIPLE", false));
        shadowOf(a).receiveResult(pick, MyMainActivity.RESULT_OK, new Intent().putExtra("users", "[\"bia\",\"caio\"]"));
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals("tv.ip.my.activities.CallActivity", call.getComponent().getClassName());
        assertEquals("[bia, caio]", call.getStringArrayListExtra("EXTRA_USERS").toString());
        assertTrue(call.getBooleanExtra("EXTRA_AUDIO_ONLY", false));
        // The video button is clicked but its launch is not checked; callMode stays false, and the
        // started screens are cleared so the next check sees only what follows.
        a.videoConferenceButton.performClick();
        assertFalse(c.callMode);
        shadowOf(a).clearNextStartedActivities();

        c.apiClient.nickname = ""; // a hidden user is asked to register first
        a.videoConferenceButton.performClick();
        // Nothing starts for a hidden user; a dialog offering the register button is shown
        // instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.register), ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void optionsMenuItems() throws Exception {
        MyMainActivity a = start();
        assertNotNull(a.optionsMenu);
        // The options item starts hidden; roleInviteAndNamesComeFromTheServer shows it appearing
        // once a role arrives.
        assertFalse(a.optionsMenu.findItem(R.id.menu_options).isVisible());
        shadowOf(a).clickMenuItem(R.id.menu_notifications);
        assertEquals(MyNotificationListActivity.class.getName(), started(a));
        shadowOf(a).clickMenuItem(R.id.menu_log);
        assertEquals(LogActivity.class.getName(), started(a));
        shadowOf(a).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(a).getNextStartedActivity();
        // Help opens MyWebViewActivity with the faq_url string in HREF.
        assertEquals(a.getString(R.string.faq_url), help.getStringExtra("HREF"));
        assertEquals(MyWebViewActivity.class.getName(), help.getComponent().getClassName());

        shadowOf(a).clickMenuItem(R.id.menu_about);
        String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The about message must contain both the version name and MyHeartJni.c.
        assertTrue(about, about.contains(c.config.versionName) && about.contains(MyHeartJni.c));

        // Clear cache empties the channels and removes ROOM_DATA_KEY, which start had set.
        assertNotNull(ApiHelper.instance.getString("ROOM_DATA_KEY"));
        shadowOf(a).clickMenuItem(R.id.menu_clear_cache);
        assertTrue(c.contactsManager.channels.isEmpty());
        assertNull(ApiHelper.instance.getString("ROOM_DATA_KEY"));

        // The forbidden-messages flag is set after start, which shows the clear-chat-flag item;
        // clicking it removes the preference and hides the item.
        assertEquals(Boolean.TRUE, ApiHelper.instance.getBooleanPref("GLOBAL_DB_CLEAR_FORBIDDEN_MESSAGES_KEY"));
        assertTrue(a.optionsMenu.findItem(R.id.menu_clear_chat_flag).isVisible());
        shadowOf(a).clickMenuItem(R.id.menu_clear_chat_flag);
        assertNull(ApiHelper.instance.getBooleanPref("GLOBAL_DB_CLEAR_FORBIDDEN_MESSAGES_KEY"));
        assertFalse(a.optionsMenu.findItem(R.id.menu_clear_chat_flag).isVisible());
    }

    @Test
    public void environmentDialogSavesTheUserDefinedServer() throws Exception {
        MyMainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.menu_change_environment);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The fields are reached by child index: the spinner at 1 and the host, port and MAS
        // server inputs at 3, 5 and 7.
        android.view.ViewGroup fields = (android.view.ViewGroup) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        Spinner spinner = (Spinner) fields.getChildAt(1);
        EditText sip = (EditText) fields.getChildAt(3), port = (EditText) fields.getChildAt(5), mas = (EditText) fields.getChildAt(7);
        idle();
        // The automatic type keeps the host field disabled; the last spinner entry is user-defined
        // and enables it.
        assertEquals(AppController.ServerType.AUTOMATIC, a.serverType);
        assertFalse(sip.isEnabled());
        spinner.setSelection(c.config.servers.size() - 1);
        idle();
        assertEquals(AppController.ServerType.USER_DEFINED, a.serverType);
        assertTrue(sip.isEnabled());
        sip.setText("127.0.0.1");
        port.setText("5070");
        mas.setText(server.url());
        // Saving sets host and port on the controller, stores the host under sip_server and the
        // type as 2 under server_type_key, and points the API client's masServer at the local
        // server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("127.0.0.1", c.getServerHost());
        assertEquals(5070, c.getServerPort());
        assertEquals("127.0.0.1", ApiHelper.ChatSettings.getString("sip_server"));
        assertEquals(Long.valueOf(2), ApiHelper.instance.getLongPref("server_type_key"));
        assertEquals(server.url(), c.apiClient.masServer);

        shadowOf(a).clickMenuItem(R.id.menu_change_environment);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        idle();
        // Reopened, the spinner shows the user-defined entry; cancel then closes the dialog.
        assertEquals(c.config.servers.size() - 1, ((Spinner) ((android.view.ViewGroup) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getChildAt(1)).getSelectedItemPosition());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        shadowOf(a).clickMenuItem(R.id.menu_change_environment);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        idle();
        ((EditText) ((android.view.ViewGroup) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getChildAt(5)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.controller.AppConfig.DEFAULT_PORT, c.getServerPort()); // an empty port is the default one
    }

    @Test
    public void broadcastsBadgeAndBack() throws Exception {
        android.database.sqlite.SQLiteDatabase db = ApiHelper.instance.getWritableDatabase();
        // Three messages share direction 2 and status 1 across two users, and one with status 5
        // has notice 1; the badge must read 2, and after start no row may keep notice = 1.
        db.execSQL("INSERT INTO my_private_message (target_user, direction, status, notice) VALUES ('bia-am', 2, 1, 0), ('bia-am', 2, 1, 0), ('caio-am', 2, 1, 0), ('x-am', 2, 5, 1)");
        MyMainActivity a = start();
        assertEquals("2", a.conversationNavButton.badgeView.getText().toString());
        assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(db, "my_private_message", "notice = 1"));

        // REQUEST_ENTER_CHANNEL opens the channel named in EXTRA_CHANNEL.
        broadcast(a, new Intent("REQUEST_ENTER_CHANNEL").putExtra("EXTRA_CHANNEL", "live1"));
        assertEquals("live1", shadowOf(a).getNextStartedActivity().getStringExtra("EXTRA_CHANNEL"));
        // SET_LOCATION stores the coordinates on the controller, checked through longitude.
        broadcast(a, new Intent("SET_LOCATION").putExtra("EXTRA_LATITUDE", -3.1).putExtra("EXTRA_LONGITUDE", -60.0));
        assertEquals(-60.0, c.longitude, 0);
        // Tapping the avatar opens the profile drawer, which must show ana's nickname.
        a.avatarView.performClick();
        for (int i = 0; i < 10; i++) { // the drawer slides as it is drawn
            idle();
            a.getWindow().getDecorView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)));
        }
        assertTrue(a.drawerLayout.isDrawerOpen(a.profileMenu));
        assertEquals("ana-am", a.profileMenu.displayNameView.getText().toString());
        // CLOSE_DRAWER_VIEW closes the drawer again.
        broadcast(a, new Intent("CLOSE_DRAWER_VIEW"));
        assertFalse(a.drawerLayout.isDrawerOpen(a.profileMenu));

        // open_conversations in this prefs file switches to the chat tab when the screen is
        // resumed.
        a.getSharedPreferences("MyIPTVPrefsFile", 0).edit().putBoolean("open_conversations", true).apply();
        screen.pause().resume();
        assertEquals(MainTab.CHAT, a.currentTab);

        broadcast(a, new Intent("SEARCH_BAR_ACTIONS").putExtra("EXTRA_ACTION", 1));
        // The first back closes the open search bar and keeps the screen; the second finishes it
        // and leaves audio turned off.
        a.onBackPressed();
        assertEquals(View.GONE, a.searchBar.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertFalse(c.audioEnabled);
    }

    @Test
    public void connectionEventsReachTheTabs() throws Exception {
        MyMainActivity a = start();
        ChannelListFragment channels = (ChannelListFragment) a.channelsFragment;
        // onRegisterStatus(false, true) shows the channel status line; after
        // onRegisterStatus(true, true) and onCallingChanged(true) the line reads channels_in_call.
        c.connectionListener.onRegisterStatus(false, true);
        assertEquals(View.VISIBLE, channels.statusView.getVisibility());
        c.connectionListener.onRegisterStatus(true, true);
        c.connectionListener.onCallingChanged(true);
        assertEquals(a.getString(R.string.channels_in_call), channels.statusView.getText().toString());

        a.conversationNavButton.performClick();
        idle();
        ConversationListFragment conversations = (ConversationListFragment) a.conversationFragment;
        // The user and an unread message are written straight to the database; the
        // NOTIFICATION_CHAT event must make the tab show them and set the badge to 1.
        ApiHelper.instance.getWritableDatabase().execSQL("INSERT INTO my_user (nick, chatting) VALUES ('bia', 1)");
        ApiHelper.instance.getWritableDatabase().execSQL("INSERT INTO my_private_message (target_user, direction, status) VALUES ('bia', 2, 1)");
        Event chat = new Event();
        chat.type = Event.Type.NOTIFICATION_CHAT;
        c.dispatchEvent(chat);
        idle();
        assertEquals(1, conversations.visibleConversations.size());
        assertEquals("1", a.conversationNavButton.badgeView.getText().toString());
        long id = conversations.visibleConversations.get(0).lastMessageId;
        // Marking the last message READ sets that row's messageStatus to 5.
        c.connectionListener.onMessageStatusChanged(id, Event.MessageStatus.READ, false);
        assertEquals(5, conversations.visibleConversations.get(0).messageStatus);
        a.searchInput.setText("bi"); // the search goes to the conversations tab's filter
        assertEquals("bi", conversations.searchQuery);

        // bia is marked online and typing before a TYPING CTCP event, after which her row shows
        // the typing text and the online badge.
        c.onlineUsers.add("bia");
        Event typing = new Event();
        typing.type = Event.Type.NOTIFICATION_CTCP;
        typing.text = "TYPING";
        c.typingUsers.add("bia");
        c.dispatchEvent(typing);
        idle();
        View row = ((ListView) conversations.getView().findViewById(R.id.list_view)).getChildAt(0);
        assertEquals(a.getString(R.string.typing), ((TextView) row.findViewById(R.id.listSubText)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_online_badge).getVisibility());

        // A failed login shows the server's message in a dialog.
        c.connectionListener.onLogin(false, false, "senha inválida");
        assertEquals("senha inválida", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The role, an invite and the users' names come from the server after the start. */
    @Test
    public void roleInviteAndNamesComeFromTheServer() throws Exception {
        // Everything checked here arrives after start: the admin role shows the options item, and
        // a waiting sendMsg gives one unread conversation.
        ana.role = "admin";
        ApiServer.Account bia = server.addAccount("bia", "x");
        bia.nick = "bia-am";
        bia.name = "Bia Lima";
        ChatApi chat = AppTestSupport.startChat(server);
        // bia's group invites ana, and the test expects the active notifications icon once that
        // invite is loaded.
        GroupsApi.of(server).create(bia, "Amigos", false, ana); // bia adds ana to her group: ana is invited
        // Queued for ana-am before the screen starts; the badge wait below expects it to arrive
        // after start.
        chat.waiting.get("ana-am").add(Json.object("action", "sendMsg", "target", "bia-am", "text", "oi", "pushSeq", 1000L));
        MyMainActivity a = start();
        AppTestSupport.waitFor(() -> a.optionsMenu.findItem(R.id.menu_options).isVisible());
        AppTestSupport.waitFor(() -> "1".equals(a.conversationNavButton.badgeView.getText().toString()));
        assertEquals(R.drawable.ic_notifications_active_white_24px, shadowOf(a.optionsMenu.findItem(R.id.menu_notifications).getIcon()).getCreatedFromResId());

        a.conversationNavButton.performClick(); // the groups come, with bia's name
        idle();
        ConversationListFragment conversations = (ConversationListFragment) a.conversationFragment;
        // The conversation keeps bia's nick as its name and shows her server name as its title.
        AppTestSupport.waitFor(() -> conversations.visibleConversations.stream().anyMatch(x -> x.name.equals("bia-am") && x.getTitle().equals("Bia Lima")));

        shadowOf(a).clickMenuItem(R.id.menu_notifications);
        MyNotificationListActivity invites = Robolectric.buildActivity(MyNotificationListActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The notifications screen lists the Amigos invite; after a pause and resume the icon must
        // revert to the plain one.
        assertEquals(invites.getString(R.string.invite_unread, "Amigos"), invites.invites.get(0));
        screen.pause().resume(); // read now
        assertEquals(R.drawable.ic_notifications_white_24px, shadowOf(a.optionsMenu.findItem(R.id.menu_notifications).getIcon()).getCreatedFromResId());
    }

    @Test
    public void phoneStatePromptAndProfile() throws Exception {
        // Removing the flag brings back the phone-state prompt, for this test only.
        ApiHelper.ChatSettings.removeValue("DISABLE_PHONE_STATE_PERMISSION");
        server.addAccount("bia", "x").nick = "bia";
        server.accounts.get("bia").name = "Bia Lima";
        ProfileApi.of(server).profile(ana.login).following.add("bia"); // ana follows bia
        MyMainActivity a = start();
        View prompt = a.findViewById(R.id.btn_allow);
        assertNotNull(prompt);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With READ_PHONE_STATE granted, tapping allow removes the prompt from the screen.
        prompt.performClick();
        idle();
        assertNull(a.findViewById(R.id.btn_allow));
        assertFalse(c.isPhoneStateAllowed());

        broadcast(a, new Intent("SET_CONVERSATION_TAB").putExtra("EXTRA_TAB", MainTab.FRIENDS.ordinal()));
        // bia is the first friend row; tapping it shows her profile, and its chat button opens her
        // chat by nick.
        shadowOf(((platform.client.common.fragments.FriendListFragment) a.friendsFragment).listView).performItemClick(0);
        idle();
        assertEquals("Bia Lima", ((TextView) a.findViewById(R.id.txt_name)).getText().toString());
        a.findViewById(R.id.btn_chat).performClick();
        assertEquals("bia", shadowOf(a).getNextStartedActivity().getStringExtra("EXTRA_TARGET_USER"));
    }
}
