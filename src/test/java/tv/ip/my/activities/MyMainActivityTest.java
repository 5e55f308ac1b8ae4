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

import org.json.JSONObject;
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
        ana.rooms.add(Json.object("id", "t7", "title", "7º ano A"));
        ana.channels.add(Json.object("id", "live1", "title", "Aula ao vivo"));
        c = AppController.instance;
        ApiHelper.ChatSettings.setString("DISABLE_PHONE_STATE_PERMISSION", "true");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    MyMainActivity start() throws Exception {
        MyMainActivity a = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        AppTestSupport.waitFor(() -> a.channelsFragment != null && !c.contactsManager.channels.isEmpty());
        idle();
        return a;
    }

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
        MyHeartJni.b = 1;
        MyMainActivity a = Robolectric.buildActivity(MyMainActivity.class).create().get();
        MyHeartJni.b = 0;
        assertEquals("tv.ip.my.activities.MissingPlatform", started(a));
        assertTrue(a.isFinishing());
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
        ListView channels = a.findViewById(R.id.list_view);
        assertEquals(1, channels.getAdapter().getCount());
        assertEquals(View.GONE, a.peopleNavButton.getVisibility());

        a.classesNavButton.performClick();
        AppTestSupport.waitFor(() -> a.classesFragment != null && ((ClassesListFragment) a.classesFragment).classes.size() == 1);
        assertEquals(MainTab.CLASSES, a.currentTab);
        assertTrue(a.classesNavButton.isSelected() && !a.channelsNavButton.isSelected());

        ApiHelper.instance.getWritableDatabase().execSQL("INSERT INTO my_user (nick, chatting) VALUES ('bia', 1)");
        a.conversationNavButton.performClick();
        idle();
        ConversationListFragment conversations = (ConversationListFragment) a.conversationFragment;
        AppTestSupport.waitFor(() -> conversations.visibleConversations.size() == 1);

        a.extraNavButton.performClick();
        idle();
        assertEquals(c.config.getWebViewUrl(), ((WebViewFragment) a.extraTabFragment).mainUrl);
        a.classesNavButton.performClick();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("WEBVIEW_TAG"));
        assertEquals("1", ApiHelper.instance.getString("last_tab_key"));

        MyMainActivity again = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        idle();
        assertEquals(MainTab.CLASSES, again.currentTab);
    }

    @Test
    public void searchBarFiltersTheCurrentTab() throws Exception {
        ana.channels.add(Json.object("id", "live2", "title", "Ciências"));
        MyMainActivity a = start();
        c.contactsManager.refresh(false);
        idle();
        ChannelListFragment channels = (ChannelListFragment) a.channelsFragment;
        assertEquals(2, channels.visibleChannels.size());
        broadcast(a, new Intent("SEARCH_BAR_ACTIONS").putExtra("EXTRA_ACTION", 1));
        assertEquals(View.VISIBLE, a.searchBar.getVisibility());
        assertEquals(View.GONE, a.toolbar.getVisibility());
        a.searchInput.setText("ciên");
        assertEquals("Ciências", channels.visibleChannels.get(0).title);
        assertEquals(1, channels.visibleChannels.size());
        a.searchInput.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        a.findViewById(R.id.btn_clear_search).performClick();
        assertEquals("", a.searchInput.getText().toString());
        assertEquals(2, channels.visibleChannels.size());
        a.searchInput.setText("aula");
        a.findViewById(R.id.btn_close_search).performClick();
        assertEquals(View.GONE, a.searchBar.getVisibility());
        assertEquals(View.VISIBLE, a.toolbar.getVisibility());
        assertEquals(2, channels.visibleChannels.size());
    }

    @Test
    public void actionButtonStartsChatsGroupsSearchInvitesAndConferences() throws Exception {
        MyMainActivity a = start();
        assertEquals(View.GONE, a.fabMenu.getVisibility());
        broadcast(a, new Intent("SET_CONVERSATION_TAB").putExtra("EXTRA_TAB", MainTab.FRIENDS.ordinal()));
        assertEquals(MainTab.FRIENDS, a.currentTab);
        assertEquals(View.VISIBLE, a.fabMenu.getVisibility());
        assertNotEquals(View.GONE, a.invitePeopleButton.getVisibility());
        assertEquals(View.GONE, a.newChatButton.getVisibility());

        ApiHelper.instance.putString("invite_token", "tok9");
        a.invitePeopleButton.performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.invite_url) + "tok9"));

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

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        a.audioConferenceButton.performClick();
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra("ACTION_CHOSE_MULTIPLE", false));
        shadowOf(a).receiveResult(pick, MyMainActivity.RESULT_OK, new Intent().putExtra("users", "[\"bia\",\"caio\"]"));
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals("tv.ip.my.activities.CallActivity", call.getComponent().getClassName());
        assertEquals("[bia, caio]", call.getStringArrayListExtra("EXTRA_USERS").toString());
        assertTrue(call.getBooleanExtra("EXTRA_AUDIO_ONLY", false));
        a.videoConferenceButton.performClick();
        assertFalse(c.callMode);
        shadowOf(a).clearNextStartedActivities();

        c.apiClient.nickname = ""; // a hidden user is asked to register first
        a.videoConferenceButton.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.register), ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
