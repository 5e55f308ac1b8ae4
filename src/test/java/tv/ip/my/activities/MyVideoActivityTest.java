package tv.ip.my.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import android.graphics.drawable.ColorDrawable;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.os.Environment;

import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import app.chat.client.db.ApiHelper;
import app.chat.room.ClassesListFragment;
import app.chat.room.RoomChatFragment;
import app.controller.AppController;
import app.core.ChannelSession.RecordingState;
import app.model.CallInfo;
import platform.client.common.activities.BaseActivity;
import stubs.api.ApiServer;
import stubs.api.ChannelApi;
import stubs.api.ChatApi;
import stubs.api.Json;
import stubs.api.MatchesApi;
import stubs.api.MediaApi;
import stubs.api.StreamApi;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;
import tv.ip.my.RoomTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MyVideoActivityTest {

    private RoomTestSupport t;
    private ApiServer server;
    private AppController c;
    private MyVideoActivity a;
    private StreamApi.Stream stream;

    /** ana (nick ana, in the classes t7 and t8) enters live1, whose room is on the stand-in room server. */
    @Before
    public void setUp() throws Exception {
        t = new RoomTestSupport(false, -1);
        t.ana.rooms.add(Json.object("id", "t8", "title", "8º ano", "server", t.rooms.address()));
        server = t.api;
        c = AppController.instance;
        c.contactsManager.refresh(true);
        waitFor(() -> c.contactsManager.findClass("live1") != null);
        a = enter("live1");
        waitFor(() -> c.activeChannels.contains(new CallInfo("ana")));
        stream = StreamApi.of(server).stream("live1");
    }

    @After
    public void tearDown() throws Exception {
        t.rooms.stop();
        AppTestSupport.stop(server);
    }

    /** Enters the channel as the main screen does (BaseActivity.enterChannel), once its state is loaded. */
    public static MyVideoActivity enter(String channel) throws Exception {
        BaseActivity main = Robolectric.buildActivity(BaseActivity.class).setup().get();
        main.enterChannel(channel);
        Intent intent = shadowOf(main).getNextStartedActivity();
        MyVideoActivity v = Robolectric.buildActivity(MyVideoActivity.class, intent).setup().get();
        waitFor(() -> !v.busy);
        return v;
    }

    /** A member of live1's room (its operator when asked) as a raw line client, once the room has told ana. */
    private RoomTestSupport.Peer member(String nick, boolean operator) throws Exception {
        RoomTestSupport.Peer peer = t.peer(nick, false);
        server.accounts.get(nick).channels.add(Json.object("id", "live1", "operator", operator));
        peer.send("PART #t7\r\nJOIN #live1");
        waitFor(() -> Boolean.valueOf(operator).equals(c.getServiceHelper().session.channelDb.users.get(nick)));
        return peer;
    }

    /** The classes tab, and a tap on its first class (t7): its room opens below the list. */
    private ClassesListFragment openClass() throws Exception {
        a.tabsView.getTabAt(4).select();
        ClassesListFragment classes = (ClassesListFragment) a.listFragment;
        waitFor(() -> classes.classes.size() == 2);
        classes.listView.performItemClick(null, 0, 0);
        idleFor(100);
        return classes;
    }

    /** Types the line in the chat tab and sends it. */
    private void say(String text) {
        RoomChatFragment chat = (RoomChatFragment) a.chatList;
        chat.inputText.setText(text);
        chat.getView().findViewById(R.id.btn_chat_send).performClick();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(View view, RecordingState then) throws Exception {
        view.performClick();
        waitFor(() -> a.channelSession.state == then && a.progressBar.getVisibility() == View.GONE);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Play, pause, resume and stop the media the channel's bot holds; the timer runs while it plays. */
    @Test
    public void playback() throws Exception {
        stream.path = MediaApi.of(server).addMedia("ana", "Aula", "http://127.0.0.1/a.mp4").path;
        stream.owner = "ana";
        MediaApi.Library library = MediaApi.of(server).library("ana");
        click(R.id.video_cls);
        assertEquals(View.VISIBLE, a.controlPanel.getVisibility());
        click(a.playButton, RecordingState.CLS_STATE_BOT_PLAYING);
        assertEquals(stream.path, library.playing);
        assertEquals(View.GONE, a.controlPanel.getVisibility());
        idleFor(1000);
        assertEquals("0:01", a.timerText.getText().toString());

        click(a.pauseButton, RecordingState.CLS_STATE_BOT_PLAYING_PAUSED);
        assertEquals("paused", library.state);
        click(a.playButton, RecordingState.CLS_STATE_BOT_PLAYING);
        assertEquals("playing", stream.state);
        click(a.stopButton, RecordingState.CLS_STATE_BOT_STOPPED);
        assertNull(library.playing);

        stream.path = null;
        a.playButton.performClick();
        waitForToast("media missing");
    }

    /** The countdown (cancelled, then run), pause and resume; the stop saves the recording and offers it to the bot. */
    @Test
    public void recordPauseStopAndSave() throws Exception {
        a.recordButton.performClick();
        idleFor(0);
        assertEquals("3", a.countdownView.getText().toString());
        a.countdownView.performClick();
        idleFor(5000);
        assertEquals(View.GONE, a.countdownView.getVisibility());
        assertEquals("stopped", stream.state);

        a.recordButton.performClick();
        for (int i = 0; i < 4; i++) {
            idleFor(i == 0 ? 0 : 1000);
        }
        waitFor(() -> a.channelSession.state == RecordingState.CLS_STATE_BOT_RECORDING && a.recordElapsed == 1);
        assertEquals(View.VISIBLE, a.recordIndicator.getVisibility());
        idleFor(1000);
        idleFor(1000);
        click(a.pauseRecordButton, RecordingState.CLS_STATE_BOT_RECORDING_PAUSED);
        assertEquals(0.4f, a.recordIndicator.getAlpha(), 0);
        click(a.recordButton, RecordingState.CLS_STATE_BOT_RECORDING);
        assertEquals(3000, a.recordDuration);

        a.stopRecordButton.performClick();
        waitFor(() -> a.dialog != null && a.dialog.isShowing());
        MediaApi.Media saved = MediaApi.of(server).library("ana").media.get(0);
        assertTrue(saved.name.endsWith(" Aula ao vivo"));
        assertEquals(3000, saved.duration);
        assertEquals(0, a.recordDuration);
        assertEquals(View.GONE, a.recordIndicator.getVisibility());
        idleFor(2000);
        assertEquals("0:03", a.timerText.getText().toString());

        press(a.dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> saved.path.equals(stream.path) && saved.path.equals(a.getStreamUrl()));
    }

    /** Subscribe, then (confirmed) unsubscribe the channel's topic; favourite, then (confirmed) unfavourite it. */
    @Test
    public void topicAndFavourite() throws Exception {
        String topic = c.config.getChannelTopic("live1");
        a.subscribeButton.performClick();
        waitFor(() -> c.config.isSubscribed(topic));
        assertEquals(Arrays.asList(topic), Arrays.asList(ChannelApi.of(server).topics.get("ana").toArray()));
        a.subscribeButton.performClick();
        press(a.currentDialog, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !c.config.isSubscribed(topic));
        assertTrue(ChannelApi.of(server).topics.get("ana").isEmpty());

        a.favoriteButton.performClick();
        waitFor(() -> ApiHelper.ChatSettings.getContact("live1") != null && ApiHelper.ChatSettings.getContact("live1").favorite);
        assertTrue(ChannelApi.of(server).favorites.get("ana").contains("live1"));
        a.favoriteButton.performClick();
        press(a.currentDialog, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !ApiHelper.ChatSettings.getContact("live1").favorite);
        assertTrue(ChannelApi.of(server).favorites.get("ana").isEmpty());
    }

    private String next() {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName()
                : ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Share (the bar and the info overlay), conversations (not for guests) and playlists. */
    @Test
    public void shareConversationsPlaylists() {
        click(R.id.video_share);
        assertTrue(next().endsWith("/channel/live1"));
        click(R.id.video_overlay_text);
        assertTrue(next().endsWith("/channel/live1"));
        a.conversationIcon.performClick();
        assertEquals("tv.ip.my.activities.MyConversationListActivity", next());
        a.inboxIcon.performClick();
        assertEquals("tv.ip.my.activities.MyConversationListActivity", next());
        click(R.id.video_playlist);
        assertEquals(MyPlaylistActivity.class.getName(), next());
        c.config.guestMode = true;
        a.inboxIcon.performClick();
        assertNull(next());
    }

    /** The info overlay: shown on entry and hidden after a while; a tap toggles it; the close button hides it. */
    @Test
    public void overlay() {
        assertTrue(a.overlayShown);
        idleFor(5000);
        idleFor(400);
        assertFalse(a.overlayShown);
        assertEquals(View.GONE, a.overlayView.getVisibility());
        click(R.id.video_surface);
        idleFor(6000);
        assertEquals(View.VISIBLE, a.overlayView.getVisibility());
        click(R.id.video_surface);
        idleFor(400);
        assertEquals(View.GONE, a.overlayView.getVisibility());
        click(R.id.video_surface);
        click(R.id.video_overlay_close);
        assertFalse(a.overlayShown);
        assertEquals(View.GONE, a.overlayView.getVisibility());
    }

    /** The chat tab holds the channel's chat; another tab moves the pages and stops the input; the top view collapses and expands. */
    @Test
    public void chatTabAndCollapse() {
        assertEquals(MyVideoActivity.TabType.CHAT, a.tabsView.getTabAt(0).getTag());
        RoomChatFragment chat = (RoomChatFragment) a.chatView;
        assertSame(a.chatList, chat);
        assertTrue(chat.isAdded());
        a.tabsView.getTabAt(1).select();
        idleFor(500);
        assertEquals(1, a.viewPager.getCurrentItem());
        assertFalse(chat.inputText.isEnabled());
        a.tabsView.getTabAt(0).select(); // shown again, its input is usable
        idleFor(500);
        assertTrue(chat.inputText.isEnabled());

        a.hideTopButton.performClick();
        assertEquals(View.GONE, a.topView.getVisibility());
        assertTrue(chat.topViewHidden);
        a.showTopButton.performClick();
        assertEquals(View.VISIBLE, a.topView.getVisibility());
        assertFalse(chat.topViewHidden);
    }

    /** The users pages follow the channel's room (its names, joins and parts): by name, and the most recent first; refresh reloads the bot's state. */
    @Test
    public void usersPagesFollowTheRoomAndRefresh() throws Exception {
        MyVideoActivity.ChannelPage users = (MyVideoActivity.ChannelPage) a.pages.get(0);
        RoomTestSupport.Peer peer = null;
        for (String nick : new String[]{"caio", "dan", "bia"}) {
            (peer = t.peer(nick, false)).send("JOIN #live1");
            waitFor(() -> users.names.contains(nick));
        }
        assertEquals("[ana, bia, caio, dan]", users.names.toString());
        assertEquals("[bia, dan, caio, ana]", ((MyVideoActivity.ChannelPage) a.pages.get(1)).names.toString());
        peer.send("PART #live1");
        waitFor(() -> users.names.size() == 3);
        assertEquals("[ana, caio, dan]", users.names.toString());

        stream.state = "paused";
        click(R.id.video_refresh);
        waitFor(() -> a.channelSession.state == RecordingState.CLS_STATE_BOT_PLAYING_PAUSED && !a.busy);
    }

    /** The camera request: asked (with "don't show again"), withdrawn, asked again without the dialog, kept on cancel; granted, the button starts the camera. */
    @Test
    public void transmissionRequest() throws Exception {
        click(R.id.video_transmit);
        ((CheckBox) shadowOf(a.dialog).getView()).setChecked(true);
        assertTrue(a.getSharedPreferences("MyIPTVPrefsFile", 0).getBoolean("hide_request_mediatx_dialog", false));
        press(a.dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(c.hasFlaggedItem());
        click(R.id.video_transmit);
        press(a.dialog, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(c.hasFlaggedItem());
        AlertDialog withdrawn = a.dialog;
        click(R.id.video_transmit);
        assertSame(withdrawn, a.dialog);
        assertTrue(c.hasFlaggedItem());
        click(R.id.video_transmit);
        press(a.dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.dialog.isShowing());
        assertTrue(c.hasFlaggedItem());
        member("prof", true).send("MODE #live1 +v ana"); // the operator lets her: the camera starts
        waitFor(() -> c.txGranted);
        click(R.id.video_transmit);
        assertTrue(c.isCallActive() && !c.hasFlaggedItem());
    }

    /** Leaving (confirmed) discards the recording under way, withdraws the camera request from the operator and leaves the channel. */
    @Test
    public void leave() throws Exception {
        RoomTestSupport.Peer prof = member("prof", true);
        click(R.id.video_transmit);
        press(a.dialog, AlertDialog.BUTTON_POSITIVE);
        prof.await("PRIVMSG prof :MEDIATXREQ\u0001live1");
        stream.state = "recording";
        a.channelSession.state = RecordingState.CLS_STATE_BOT_RECORDING;
        a.onBackPressed();
        press(a.dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(c.channelId);
        waitFor(() -> stream.state.equals("stopped"));
        assertTrue(MediaApi.of(server).library("ana").media.isEmpty());
        prof.await("PRIVMSG prof :MEDIATXCANCEL\u0001live1");
        assertFalse(c.hasFlaggedItem());
    }

    private void postMessage(MyVideoActivity v, String text) {
        v.findViewById(R.id.video_message).performClick();
        ((EditText) shadowOf(v.dialog).getView()).setText(text);
        press(v.dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** A channel message: refused to others, posted by the channel's admin (its owner). */
    @Test
    public void channelMessage() throws Exception {
        postMessage(a, "oi");
        waitForToast(a.getString(R.string.only_channel_admin_error_message));
        postMessage(enter("ana"), "olá");
        waitFor(() -> ChannelApi.of(server).messages.containsKey("ana"));
        assertEquals(Arrays.asList("olá"), ChannelApi.of(server).messages.get("ana"));
    }

    /** A poll the server opens for ana in a channel comes over the chat service: in that channel it opens at once, in another on entering it; an expired one is cleared and told. */
    @Test
    public void pendingMatches() throws Exception {
        ChatApi chat = AppTestSupport.startChat(server);
        c.requestMessages(false); // as the main screen does on resume
        MatchesApi.Poll poll = MatchesApi.of(server).poll("ana", "7");
        poll.matchesMax = 1;
        poll.addCandidate("bia", null);
        MatchesApi.of(server).open("ana", "live1", "7");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(7, shadowOf(a).getNextStartedActivity().getLongExtra(MatchesActivity.EXTRA_MATCH_ID, 0));

        MatchesApi.of(server).open("ana", "live2", "7");
        waitFor(() -> "7".equals(ApiHelper.instance.getPendingMatch("live2")));
        assertNull(shadowOf(a).getNextStartedActivity());
        MyVideoActivity v = enter("live2");
        waitFor(() -> shadowOf(v).peekNextStartedActivity() != null);
        assertEquals(7, shadowOf(v).getNextStartedActivity().getLongExtra(MatchesActivity.EXTRA_MATCH_ID, 0));

        poll.expiredAt = 1;
        MatchesApi.of(server).open("ana", "live3", "7");
        waitFor(() -> ApiHelper.instance.getPendingMatch("live3") != null);
        enter("live3");
        waitForToast(a.getString(R.string.video_match_expired));
        assertNull(ApiHelper.instance.getPendingMatch("live3"));
        chat.stop();
    }

    /** An item picked to play in the playlists screen, opened from here, goes into the channel's bot. */
    @Test
    public void playlistItemPlaysInTheChannel() throws Exception {
        MediaApi.Media aula = MediaApi.of(server).addMedia("ana", "Aula", "http://127.0.0.1/a.mp4");
        MediaApi.of(server).addPlaylist("ana", "Favoritas", aula);
        click(R.id.video_playlist);
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        MyPlaylistActivity p = Robolectric.buildActivity(MyPlaylistActivity.class, open).setup().get();
        waitFor(() -> p.mediaItems.size() == 1);
        p.listView.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(p.isFinishing());
        shadowOf(a).receiveResult(open, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        waitFor(() -> aula.path.equals(stream.path) && a.progressBar.getVisibility() == View.GONE);
    }

    /** bia offers a file (a private line): its progress shows, it is kept in Downloads, the result shows and bia is answered; one that can't be fetched is refused. */
    @Test
    public void fileOfferedByAnotherUserIsReceived() throws Exception {
        ChatApi chat = AppTestSupport.startChat(server);
        HttpURLConnection upload = (HttpURLConnection) new URL(chat.webserver() + "/upload?name=doc.pdf").openConnection();
        upload.setRequestProperty("Authorization", "Bearer " + c.apiClient.token);
        upload.setDoOutput(true);
        upload.getOutputStream().write("%PDF aula".getBytes());
        String url = new JSONObject(new String(upload.getInputStream().readAllBytes())).getString("file_full_url");
        RoomTestSupport.Peer bia = t.peer("bia", false);
        bia.send("PRIVMSG ana :FTPSEND\u0001t1\u0001doc.pdf\u0001" + url);
        waitFor(() -> a.transferDialog != null && a.transferDialog.isShowing());
        assertEquals("Recebendo: doc.pdf 100%", a.progressText.getText() + " " + a.progressPercentText.getText());
        assertEquals(View.GONE, a.transferProgressView.getVisibility());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "doc.pdf");
        assertEquals("%PDF aula", new String(Files.readAllBytes(saved.toPath())));
        bia.await("PRIVMSG bia :FTPENDRCV\u0001t1");

        AlertDialog first = a.transferDialog;
        bia.send("PRIVMSG ana :FTPSEND\u0001t2\u0001x.pdf\u0001" + chat.webserver() + "/file/none");
        waitFor(() -> a.transferDialog != first);
        bia.await("PRIVMSG bia :FTPCANCELRCV\u0001t2");
        assertFalse(new File(saved.getParentFile(), "x.pdf").exists());
    }

    /** The classes tab opens the class's room: the new login waits until the channel's link has ended, and the room works. */
    @Test
    public void classesTabRoomLogsInAgainAfterTheChannelsLink() throws Exception {
        RoomTestSupport.Peer bia = t.peer("bia", false);
        openClass();
        waitFor(() -> c.getServiceHelper().session.channelDb.users.containsKey("bia"));
        bia.send("PRIVMSG #t7 :oi");
        waitFor(() -> c.getServiceHelper().session.channelDb.messages.size() == 1);
    }

    /** The class opened in the classes tab is closed with its button: the channel's room is live again (its users, its playlist, its chat). */
    @Test
    public void channelsRoomIsLiveAgainWhenTheClassCloses() throws Exception {
        RoomTestSupport.Peer caio = member("caio", false);
        String yt = "{\"yt\":{\"f\":0,\"v\":[{\"n\":\"A\",\"u\":\"!a1\"}]}}";
        caio.send("TOPIC #live1 :" + yt);
        waitFor(() -> yt.equals(c.mediaPlayer.playlistJson));
        MyVideoActivity.ChannelPage users = (MyVideoActivity.ChannelPage) a.pages.get(0);
        ClassesListFragment classes = openClass();
        waitFor(() -> !users.names.contains("caio"));
        classes.closeButton.performClick();
        waitFor(() -> users.names.contains("caio") && yt.equals(c.mediaPlayer.playlistJson));
        caio.send("TOPIC #live1 :" + yt.replace("a1", "a2"));
        waitFor(() -> yt.replace("a1", "a2").equals(c.mediaPlayer.playlistJson));
        caio.send("PRIVMSG #live1 :voltou?");
        waitFor(() -> ((RoomChatFragment) a.chatList).listView.getAdapter().getCount() == 1);
        a.tabsView.getTabAt(0).select();
        say("sim");
        caio.await("PRIVMSG #live1 :sim");
    }

    /** While a class is open in the classes tab, the channel's tabs show the channel's room (its users; a line typed goes to it), and the classes tab the class's. */
    @Test
    public void eachTabShowsItsOwnRoomWhileAClassIsOpen() throws Exception {
        RoomTestSupport.Peer caio = member("caio", false);
        RoomTestSupport.Peer bia = t.peer("bia", false);
        ClassesListFragment classes = openClass();
        a.tabsView.getTabAt(1).select();
        MyVideoActivity.ChannelPage users = (MyVideoActivity.ChannelPage) a.pages.get(0);
        waitFor(() -> "[ana, caio]".equals(users.names.toString()));
        a.tabsView.getTabAt(0).select();
        say("olá");
        caio.await("PRIVMSG #live1 :olá");
        a.tabsView.getTabAt(4).select();
        waitFor(() -> c.getServiceHelper().session.channelDb.users.containsKey("bia"));
        bia.send("PRIVMSG #t7 :oi");
        waitFor(() -> classes.chatRoomFragment.listView.getAdapter().getCount() == 1);
    }

    /** Each tab's icon shows on the tab strip: its colour is not the strip's. */
    @Test
    public void tabIconsShowOnTheStrip() throws Exception {
        int strip = ((ColorDrawable) a.tabsView.getBackground()).getColor() & 0xFFFFFF;
        for (int i = 0; i < a.tabsView.getTabCount(); i++) {
            ImageView icon = a.tabsView.getTabAt(i).getCustomView().findViewById(R.id.tabIcon);
            BufferedImage png = ImageIO.read(a.getResources().openRawResource(shadowOf(icon.getDrawable()).getCreatedFromResId()));
            int shown = 0;
            for (int x = 0; x < png.getWidth() && shown >>> 24 != 0xFF; x++) {
                shown = png.getRGB(x, png.getHeight() / 2);
            }
            assertTrue(a.tabsView.getTabAt(i).getTag() + " icon", shown >>> 24 == 0xFF && (shown & 0xFFFFFF) != strip);
        }
    }

    /** Fullscreen holds landscape; leaving it turns to portrait, then to the user's orientation. */
    @Test
    public void orientation() {
        click(R.id.video_rotate);
        idleFor(2500);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        click(R.id.video_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        idleFor(2500);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, a.getRequestedOrientation());
    }
}
