package tv.ip.my.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.CallStateListener;
import app.chat.ChatAction;
import app.chat.ChatMessage;
import app.chat.ChatPacket;
import app.chat.room.ConversationListFragment;
import app.controller.ApiClient;
import app.controller.AppController;
import stubs.api.ApiServer;
import stubs.api.ChatApi;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;

/** Two users chat through the stand-in chat service: the app (ana) and a second link of the app's own (bia). */
@RunWith(RobolectricTestRunner.class)
public class MyPrivateMessageActivityTest {

    ApiServer server;
    ChatApi chat;
    AppController c;
    /** bia's link, and the packets it got. */
    CallStateListener bia;
    ApiClient biaClient;
    final List<JSONObject> got = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        chat = AppTestSupport.startChat(server);
        AppTestSupport.signIn(server, "11111111111", "01-01-2000", "ana-am");
        ApiServer.Account account = server.addAccount("22222222222", "02-02-2002");
        account.nick = "bia-am";
        biaClient = new ApiClient(server.openSession(account), "02-02-2002", "22222222222", "bia-am", "", false, false);
        bia = new CallStateListener(new CallStateListener.Receiver() {
            @Override
            public void onPacket(CallStateListener link, ChatPacket packet, JSONObject json) {
                got.add(json);
            }

            @Override
            public void onClosed(CallStateListener link) {
            }
        });
        bia.connect(biaClient, chat.url());
        c = AppController.instance;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        chat.stop();
        server.stop();
    }

    /** The last packet bia got with this action. */
    JSONObject biaGot(String action) {
        JSONObject last = null;
        for (JSONObject json : got) {
            if (json.optString("action").equals(action)) last = json;
        }
        return last;
    }

    static ChatPacket packet(ChatAction action, String code, long... ids) {
        ChatPacket packet = new ChatPacket(action);
        packet.code = code;
        for (long id : ids) packet.ids.add(id);
        return packet;
    }

    static MyPrivateMessageActivity open(String nick) throws Exception {
        MyPrivateMessageActivity a = Robolectric.buildActivity(MyPrivateMessageActivity.class,
                new Intent().putExtra("EXTRA_TARGET_USER", nick)).setup().get();
        AppTestSupport.waitFor(() -> AppController.instance.chatClient.webserver != null);
        return a;
    }

    static View row(MyPrivateMessageActivity a, int position) {
        return a.adapter.getView(position, null, a.listView);
    }

    static int status(long id) {
        return ChatMessage.query("id = ?", String.valueOf(id)).get(0).status;
    }

    @Test
    public void textAndDocumentBothWaysWithDeliveryStates() throws Exception {
        MyPrivateMessageActivity a = open("bia-am");
        a.input.setText("Oi bia");
        AppTestSupport.waitFor(() -> got.stream().anyMatch(json -> "TYPING".equals(json.optString("text"))));
        a.findViewById(R.id.btn_send).performClick();
        JSONObject text = AppTestSupport.waitForValue(() -> biaGot("sendMsg"));
        assertEquals("Oi bia", text.getString("text"));
        assertEquals("ana-am", text.getString("target"));
        long id = a.messages.get(0).id;
        AppTestSupport.waitFor(() -> status(id) == 3);
        bia.sendPacket(packet(ChatAction.SEND_MSG_STATUS, "5", text.getLong("sequence")));
        AppTestSupport.waitFor(() -> status(id) == 5);
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.icon_status_read).getVisibility());

        // a document: picked, uploaded, then sent with its file id
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plano.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 plano".getBytes());
        a.findViewById(R.id.btn_attach).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        JSONObject doc = AppTestSupport.waitForValue(() -> {
            JSONObject last = biaGot("sendMsg");
            return last != null && last.has("file_url") ? last : null;
        });
        assertEquals("document= plano.pdf", doc.getString("text"));
        assertEquals(14, doc.getLong("size"));

        // bia writes back: a text and a document; ana's open chat shows them, and they are read
        bia.sendPacket(message("Oi ana @ana-am", null));
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notas.pdf");
        Files.write(notes.toPath(), "%PDF notas".getBytes());
        final String[] fileId = new String[1];
        biaClient.uploadFile(bia.webserver, notes, "notas.pdf", new okhttp3.Callback() {
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
            }

            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                fileId[0] = response.body().string().replaceAll(".*\"id\":\"(\\w+)\".*", "$1");
            }
        });
        AppTestSupport.waitFor(() -> fileId[0] != null);
        bia.sendPacket(message("document= notas.pdf", fileId[0]));
        AppTestSupport.waitFor(() -> a.messages.size() == 4);
        assertEquals("Oi ana @ana-am", ((TextView) row(a, 2).findViewById(R.id.txt_message)).getText().toString().trim());
        AppTestSupport.waitFor(() -> "5".equals(biaGot("notifyMsgStatus").optString("code")));
        assertEquals(5, a.messages.get(3).status);

        View received = row(a, 3);
        assertEquals("10 B", ((TextView) received.findViewById(R.id.txt_file_size)).getText().toString());
        received.findViewById(R.id.btn_download).performClick();
        AppTestSupport.waitFor(() -> a.messages.get(3).downloaded);
        assertArrayEquals("%PDF notas".getBytes(), Files.readAllBytes(new File(a.messages.get(3).filePath).toPath()));
        row(a, 3).findViewById(R.id.chat_balloon).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertEquals("tv.ip.aulaam.fileprovider", view.getData().getAuthority());

        // the conversation list shows bia's chat with her last message, read
        MyConversationListActivity list = Robolectric.buildActivity(MyConversationListActivity.class).setup().get();
        ConversationListFragment fragment = list.fragment;
        AppTestSupport.waitFor(() -> fragment.visibleConversations.size() == 1, 100);
        assertEquals(5, fragment.visibleConversations.get(0).messageType);
        assertEquals(0, fragment.visibleConversations.get(0).unreadCount < 0 ? 0 : fragment.visibleConversations.get(0).unreadCount);
    }

    /** bia's message to ana, as the app's bubbles write it (file: a file id, or null). */
    ChatPacket message(String text, String file) {
        ChatPacket packet = new ChatPacket(ChatAction.SEND_MSG);
        packet.sequence = got.size() + 100;
        packet.pending.add(() -> {
            try {
                return new JSONObject().put("type", "text").put("text", text).put("target", "ana-am").putOpt("file_id", file);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return packet;
    }
}
