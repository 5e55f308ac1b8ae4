/*
 * Runs calls between the signed-in app user and a second user who has a ChatServiceLink of their
 * own to the test chat service. setUp starts the API and chat servers, signs the app user in, and
 * connects the second link, whose packets collect in got. It then waits until the app's chat
 * connection exists and the second user has a hello. biaSends sends packets as that user, biaGot
 * finds the last one it got, and open builds the activity that the app last started. The tests
 * cover the ring screen, a hang-up by the other side, and the in-call audio controls.
 */
package tv.ip.my.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.ChatServiceLink;
import app.chat.ChatAction;
import app.chat.ChatPacket;
import app.controller.ApiClient;
import app.controller.AppController;
import stubs.api.ApiServer;
import stubs.api.ChatApi;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;

/** Calls between ana (the app) and bia (a second link to the stand-in chat service). */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    ApiServer server;
    ChatApi chat;
    AppController c;
    ChatServiceLink bia;
    /**
     * The link's receiver adds packets from its own thread while biaGot iterates on the test
     * thread, so the list must be copy-on-write.
     */
    final List<JSONObject> got = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        chat = AppTestSupport.startChat(server);
        AppTestSupport.signIn(server, "11111111111", "01-01-2000", "ana-am");
        ApiServer.Account account = server.addAccount("22222222222", "02-02-2002");
        account.nick = "bia-am";
        account.name = "Bia Souza";
        bia = AppTestSupport.connect(chat, new ApiClient(server.openSession(account), "02-02-2002", "22222222222", "bia-am", "", false, false), got);
        c = AppController.instance;
        // The wait needs both the app's chat webserver and the second user's hello, so neither
        // side's packets are lost before a test starts.
        c.requestMessages(false);
        AppTestSupport.waitFor(() -> c.chatClient.webserver != null && biaGot("hello") != null);
    }

    @After
    public void tearDown() throws Exception {
        // The chat server stops first; AppTestSupport.stop then waits for running HTTP calls
        // before stopping the API server.
        chat.stop();
        AppTestSupport.stop(server);
    }

    JSONObject biaGot(String action) {
        // The last match is kept, so a repeated action such as a second callCancel finds the
        // newest packet.
        JSONObject last = null;
        for (JSONObject json : got) {
            if (json.optString("action").equals(action)) last = json;
        }
        return last;
    }

    void biaSends(ChatAction action, String code) {
        // Every packet targets the app user's nick; code carries the call kind ("audio" or
        // "video") or null.
        ChatPacket packet = new ChatPacket(action);
        packet.target = "ana-am";
        packet.code = code;
        bia.sendPacket(packet);
    }

    static <T extends Activity> T open(Class<T> type) throws Exception {
        // Activities are started from reply callbacks, so this waits until Robolectric has
        // recorded one. It then takes the intent and checks its class before building the screen
        // with it.
        AppTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** ana calls bia (audio): the call screen rings until bia answers. */
    CallActivity call() throws Exception {
        // callMode is set before startCall, and the wake-up packet that reaches the callee carries
        // the caller's nick as target and "audio" as code.
        c.callMode = true;
        c.startCall(Robolectric.buildActivity(Activity.class).get(), new ArrayList<>(Arrays.asList("bia-am")));
        JSONObject wake = AppTestSupport.waitForValue(() -> biaGot("wakeUp"));
        assertEquals("ana-am audio", wake.getString("target") + " " + wake.getString("code"));
        CallActivity a = open(CallActivity.class);
        assertEquals(a.getString(R.string.call_ringing), a.statusText.getText().toString());
        // The callee's answer makes the session active, and the status moves from ringing to
        // active.
        biaSends(ChatAction.CALL_ANSWER, null);
        AppTestSupport.waitFor(() -> c.isActiveSession());
        assertEquals(a.getString(R.string.call_active), a.statusText.getText().toString());
        return a;
    }

    @Test
    public void incomingCallShowsTheCallerToDeclineOrAnswer() throws Exception {
        biaSends(ChatAction.WAKE_UP, "video");
        MyIncomingCallActivity ring = open(MyIncomingCallActivity.class);
        // The caller's account name arrives later from the server, so the name field is waited
        // for.
        AppTestSupport.waitFor(() -> ring.nameText.getText().toString().equals("Bia Souza"));
        // Declining sends callCancel back and finishes the ring screen.
        ring.findViewById(R.id.incoming_call_decline).performClick();
        AppTestSupport.waitForValue(() -> biaGot("callCancel"));
        assertTrue(ring.isFinishing());

        biaSends(ChatAction.WAKE_UP, "audio"); // bia gives up before ana answers
        MyIncomingCallActivity missed = open(MyIncomingCallActivity.class);
        // A cancel from the caller while the screen still rings closes it on its own.
        biaSends(ChatAction.CALL_CANCEL, null);
        AppTestSupport.waitFor(missed::isFinishing);

        biaSends(ChatAction.WAKE_UP, "audio");
        MyIncomingCallActivity again = open(MyIncomingCallActivity.class);
        // An audio wake-up titles the ring screen with the audio_call text.
        assertEquals(again.getString(R.string.audio_call), again.getTitle().toString());
        again.findViewById(R.id.incoming_call_answer).performClick();
        AppTestSupport.waitForValue(() -> biaGot("callAnswer"));
        assertTrue(c.isActiveSession() && again.isFinishing());
        CallActivity a = open(CallActivity.class);
        assertEquals(a.getString(R.string.call_active), a.statusText.getText().toString());
    }

    @Test
    public void callEndedByTheOtherUserHidesTheScreen() throws Exception {
        CallActivity a = call();
        biaSends(ChatAction.CALL_CANCEL, null);
        // The step of 500 ms moves the looper clock on, because the screen finishes after a posted
        // delay.
        AppTestSupport.waitFor(a::isFinishing, 500);
        assertFalse(c.isActiveSession() || c.audioConfig.isActive());
    }

    @Test
    public void audioRouteMuteAndSpeakerThenHangUp() throws Exception {
        CallActivity a = call();
        // Idling runs the posted view updates before the visibility checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.call_audio_options).getVisibility());
        assertEquals(View.VISIBLE, ((View) a.speakerButton).getVisibility());
        assertEquals(View.GONE, a.btIcon.getVisibility());

        // a headset connects: its icon shows; tapping it moves the audio there and shows the Bluetooth button
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter reports a connected headset, and the broadcast makes the screen show
        // the Bluetooth icon with its disabled drawable.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        a.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.btIcon.getVisibility());
        assertEquals(View.GONE, a.btButton.getVisibility());
        assertEquals(R.drawable.ic_bluetooth_disabled_36dp, shadowOf(((ImageView) a.btIcon).getDrawable()).getCreatedFromResId());
        // Tapping the icon moves the audio to the headset, shows the Bluetooth button and swaps
        // the drawable; tapping the button hides it again.
        a.btIcon.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.btButton.getVisibility());
        assertEquals(R.drawable.ic_bluetooth_audio_36dp, shadowOf(((ImageView) a.btIcon).getDrawable()).getCreatedFromResId());
        a.btButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.btButton.getVisibility());

        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // The speaker button switches the AudioManager's speakerphone on, and the mute button sets
        // the controller's micMuted.
        a.speakerButton.performClick();
        assertTrue(a.speakerButton.isSelected() && audio.isSpeakerphoneOn());
        a.muteButton.performClick();
        assertTrue(a.muteButton.isSelected() && c.micMuted);

        // Hanging up sends callCancel to the other user and finishes the screen, leaving the
        // speakerphone off and no active session.
        a.findViewById(R.id.call_hang_up).performClick();
        AppTestSupport.waitForValue(() -> biaGot("callCancel"));
        AppTestSupport.waitFor(a::isFinishing, 500);
        assertFalse(audio.isSpeakerphoneOn() || c.isActiveSession());
    }
}
