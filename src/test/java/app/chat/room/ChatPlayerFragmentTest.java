package app.chat.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import app.controller.AppController;
import app.player.Playlist;
import app.player.VideoPlayer;
import app.player.YouTubePlayerFragment;
import tv.ip.aulaam.R;
import tv.ip.my.RoomTestSupport;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.MyVideoActivityTest;

/**
 * The channel's shared YouTube player in the video screen's player tab: the "yt" JSON the channel's
 * room on the room server holds (its topic), the page's bridge, the controls, the playlist editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPlayerFragmentTest {

    // loop (f=2): a video, a YouTube playlist, a youtu.be video
    static final String YT = "{\"yt\":{\"f\":2,\"v\":[{\"n\":\"One\",\"u\":\"https://www.youtube.com/watch?v=vid1\",\"d\":30},"
            + "{\"n\":\"List\",\"u\":\"$playlist?list=PL2\"},{\"n\":\"Three\",\"u\":\"*vid3\"}]}}";

    RoomTestSupport t;
    RoomTestSupport.Peer bea;
    MyVideoActivity activity;
    ChatPlayerFragment fragment;
    VideoPlayer player;

    /** bea, in the channel's room, sets its playlist; then ana enters the channel and opens the player tab. */
    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        t = new RoomTestSupport(false, -1);
        ((Map<String, Object>) t.ana.channels.get(0)).put("server", t.rooms.address());
        bea = t.peer("bea", false);
        bea.send("JOIN #live1\r\nTOPIC #live1 :" + YT);
        bea.await(" TOPIC #live1");
        AppController c = AppController.instance;
        c.contactsManager.refresh(true);
        waitFor(() -> !c.contactsManager.channels.isEmpty());
        activity = MyVideoActivityTest.enter("live1");
        player = c.mediaPlayer;
        waitFor(() -> YT.equals(player.playlistJson));
        for (int i = 0; i < activity.tabsView.getTabCount(); i++) {
            TabLayout.Tab tab = activity.tabsView.getTabAt(i);
            if (tab.getTag() == MyVideoActivity.TabType.PLAYER) {
                tab.select();
            }
        }
        idle();
        for (androidx.fragment.app.Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof ChatPlayerFragment && page.isResumed()) {
                fragment = (ChatPlayerFragment) page;
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        t.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    YouTubePlayerFragment page() {
        return fragment.playerFragment;
    }

    ShadowWebView web() {
        return shadowOf(page().webView);
    }

    String loaded() {
        return web().getLastLoadDataWithBaseURL().data;
    }

    void bridgeState(VideoPlayer.PlayerState state, String id, boolean last) {
        ((YouTubePlayerFragment.JsBridge) web().getJavascriptInterface("WebAppPlayerInterface"))
                .onPlayerStateChange(state.code, id, "video", 100, 40, false, 80, last);
        idle();
    }

    @Test
    public void roomPlaylistShowsInThePlayerTabAndMembersEditsReachEachOther() throws Exception {
        assertEquals(View.VISIBLE, fragment.videoPane.getVisibility());
        String page = loaded();
        assertTrue(page, page.contains("videoId: 'vid1',") && page.contains("'autoplay': 1,'start': 30,"));
        assertFalse(page.contains("%s"));
        assertTrue(page.contains("function forward()") && page.contains("var settings = {height: '100%',"));
        assertEquals(3, fragment.adapter.getCount());
        assertEquals("List", ((android.widget.TextView) ((ListView) fragment.getView().findViewById(R.id.player_items))
                .getAdapter().getView(1, null, null)).getText());
        assertEquals(View.GONE, fragment.emptyView.getVisibility());

        // ana removes the first entry: the room's topic, and so bea, has the edited playlist
        chooseMenu(0, 1);
        String line = bea.await(" TOPIC #live1 :");
        assertTrue(line, line.startsWith(":ana!") && line.endsWith(" :" + player.playlistJson));
        String edited = player.playlistJson;
        assertEquals(2, new Playlist(edited).items.size());
        // the same text again (case aside) is no change
        bea.send("TOPIC #live1 :" + edited.toUpperCase().replace("\"YT\"", "\"yt\"") + "\r\nPRIVMSG #live1 :seen");
        waitFor(() -> !AppController.instance.getServiceHelper().session.channelDb.messages.isEmpty());
        assertEquals(edited, player.playlistJson);

        // bea's edit: a non-loop, non-live list hides the video
        bea.send("TOPIC #live1 :{\"yt\":{\"f\":0,\"v\":[{\"n\":\"A\",\"u\":\"!a1\"}]}}");
        waitFor(() -> fragment.adapter.getCount() == 1);
        assertEquals(View.GONE, fragment.videoPane.getVisibility());
        // bea clears it: no item, the list says it is empty
        bea.send("TOPIC #live1 :");
        waitFor(() -> player.playlistJson == null);
        assertNull(player.getCurrentItem());
        assertEquals(0, fragment.adapter.getCount());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
    }

    @Test
    public void bridgeStateAdvancesAtTheEndAndResumesAnUntouchedPause() throws Exception {
        // a pause the user did not make (no touch) is undone; the state reaches the player and its buttons
        bridgeState(VideoPlayer.PlayerState.PLAYING, "VID1", false);
        assertEquals(activity.getString(R.string.player_pause), fragment.playButton.getText().toString());
        bridgeState(VideoPlayer.PlayerState.PAUSED, "vid1", false);
        assertEquals("playVideo();", web().getLastEvaluatedJavascript());
        assertEquals(VideoPlayer.PlayerState.PAUSED, player.state);
        // a pause made by the app stays
        page().pauseVideo();
        idle();
        assertEquals("pauseVideo();", web().getLastEvaluatedJavascript());
        bridgeState(VideoPlayer.PlayerState.PAUSED, "vid1", false);
        assertEquals("pauseVideo();", web().getLastEvaluatedJavascript());
        // another video's report is dropped
        bridgeState(VideoPlayer.PlayerState.ENDED, "other", true);
        assertEquals(0, player.playlist.index);

        // the page's time goes to the item
        ((YouTubePlayerFragment.JsBridge) web().getJavascriptInterface("WebAppPlayerInterface")).onPlayerTimeEvent(42);
        assertEquals(42, player.getCurrentItem().position);

        // the end of the item: the next one, a YouTube playlist, loads
        bridgeState(VideoPlayer.PlayerState.ENDED, "vid1", true);
        assertEquals(1, player.playlist.index);
        assertEquals(0, player.playlist.items.get(0).position);
        assertTrue(loaded(), loaded().contains("playerVars: {'listType': 'playlist','list': 'PL2',"));
        // inside a YouTube playlist any id counts; its end only when the page says it is the last video
        bridgeState(VideoPlayer.PlayerState.ENDED, "inner", false);
        assertEquals(1, player.playlist.index);
        bridgeState(VideoPlayer.PlayerState.ENDED, "inner", true);
        assertEquals(2, player.playlist.index);
        assertTrue(loaded().contains("videoId: 'vid3',"));
        // the last item ends: nothing further
        bridgeState(VideoPlayer.PlayerState.ENDED, "vid3", true);
        assertEquals(2, player.playlist.index);

        // a report while the player has no playlist does not fail
        bea.send("TOPIC #live1 :");
        waitFor(() -> player.playlistJson == null);
        bridgeState(VideoPlayer.PlayerState.PLAYING, "vid3", false);
    }

    @Test
    public void controlsSendTheirCallsToThePage() {
        View root = fragment.getView();
        String[] expected = {"stopVideo();", "forward();", "backward();", "mute();"};
        int[] buttons = {R.id.player_stop, R.id.player_forward, R.id.player_backward, R.id.player_mute};
        for (int i = 0; i < buttons.length; i++) {
            root.findViewById(buttons[i]).performClick();
            idle();
            assertEquals(expected[i], web().getLastEvaluatedJavascript());
        }
        // muted now: the button unmutes
        assertTrue(player.ready);
        assertEquals(activity.getString(R.string.player_unmute), fragment.muteButton.getText().toString());
        fragment.muteButton.performClick();
        idle();
        assertEquals("unMute();", web().getLastEvaluatedJavascript());
        assertFalse(player.ready);
        fragment.playButton.performClick();
        idle();
        assertEquals("playVideo();", web().getLastEvaluatedJavascript());

        // reload only after a page error
        root.findViewById(R.id.player_reload).performClick();
        assertEquals(0, web().getReloadInvocations());
        web().getWebViewClient().onReceivedError(page().webView, -2, "offline", "https://www.youtube.com/iframe_api");
        root.findViewById(R.id.player_reload).performClick();
        assertEquals(1, web().getReloadInvocations());

        // fullscreen: the page's view covers the screen in landscape, and goes back
        View full = new View(activity);
        page().chromeClient.onShowCustomView(full, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
            }
        });
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertEquals(decor, full.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        page().chromeClient.onHideCustomView();
        assertNull(full.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    void chooseMenu(int row, int action) {
        ListView list = fragment.getView().findViewById(R.id.player_items);
        list.performItemClick(null, row, row);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, action, action);
        idle();
    }

    @Test
    public void editingAndRemovingEntriesUpdatesThePlaylistJson() {
        // a long press on the video: the current entry's menu
        web().getOnLongClickListener().onLongClick(page().webView);
        assertEquals("One", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // Editar: the entry's link and title in the editor, saved once changed
        chooseMenu(0, 0);
        assertEquals(View.VISIBLE, fragment.controlsView.getVisibility());
        assertEquals("https://www.youtube.com/watch?v=vid1", fragment.editText.getText().toString());
        assertEquals("One", fragment.titleView.getText().toString());
        assertFalse(fragment.saveButton.isEnabled());
        fragment.editText.setText("not a link");
        assertTrue(fragment.saveButton.isEnabled());
        fragment.saveButton.performClick();
        assertEquals(YT, player.playlistJson);
        fragment.editText.setText("https://youtu.be/new1");
        fragment.titleView.setText("New");
        fragment.saveButton.performClick();
        idle();
        assertEquals(View.GONE, fragment.controlsView.getVisibility());
        Playlist sent = new Playlist(player.playlistJson);
        assertEquals("*new1", sent.items.get(0).url);
        assertEquals("New", sent.items.get(0).title);
        assertEquals(30, sent.items.get(0).startTime);
        assertTrue(sent.loop);
        assertTrue(loaded().contains("videoId: 'new1',"));

        // Remover: the entry leaves the list and the JSON; the list is not shown empty while entries remain
        chooseMenu(1, 1);
        sent = new Playlist(player.playlistJson);
        assertEquals(2, sent.items.size());
        assertEquals("*vid3", sent.items.get(1).url);
        assertEquals(2, fragment.adapter.getCount());
        assertEquals(View.GONE, fragment.emptyView.getVisibility());
        chooseMenu(0, 1);
        chooseMenu(0, 1);
        assertNull(player.playlistJson);
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        assertEquals(View.GONE, fragment.videoPane.getVisibility());
    }
}
