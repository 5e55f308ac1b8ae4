/*
 * Exercises private and group chat in MyPrivateMessageActivity against the API server and chat
 * service that AppTestSupport starts. ana is signed into the app, and bia is connected through her
 * own ChatServiceLink, whose received JSON packets collect in got. Tests act on ana's screen and
 * read what reached bia with biaGot(). bia answers with sendPacket, using message() for text or
 * documents, packet() for status packets, and upload() to put a file on the chat web server first.
 * Message state is checked through freshly rendered adapter rows (row()), the stored ChatMessage
 * records (status()) and the conversation list.
 */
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

import app.chat.ChatServiceLink;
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
    ChatServiceLink bia;
    ApiClient biaClient;
    /**
     * Copy-on-write, so biaGot iterates over a snapshot while packets are still being added.
     */
    final List<JSONObject> got = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        chat = AppTestSupport.startChat(server);
        AppTestSupport.signIn(server, "11111111111", "01-01-2000", "ana-am");
        // bia's account is made directly on the server, and her client opens its own session,
        // apart from the app's AppController.
        ApiServer.Account account = server.addAccount("22222222222", "02-02-2002");
        account.nick = "bia-am";
        biaClient = new ApiClient(server.openSession(account), "02-02-2002", "22222222222", "bia-am", "", false, false);
        bia = AppTestSupport.connect(chat, biaClient, got);
        c = AppController.instance;
        // The storage permissions are granted up front for the attachment and download steps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        chat.stop();
        server.stop();
    }

    /** The last packet bia got with this action. */
    JSONObject biaGot(String action) {
        // Each match overwrites last, so the latest one wins; null means nothing has arrived yet,
        // which lets callers hand this to waitForValue.
        JSONObject last = null;
        for (JSONObject json : got) {
            if (json.optString("action").equals(action)) last = json;
        }
        return last;
    }

    static ChatPacket packet(ChatAction action, String code, long... ids) {
        // code and ids fill a status packet; the test uses this to report a status code for one of
        // ana's messages by the sequence bia received.
        ChatPacket packet = new ChatPacket(action);
        packet.code = code;
        for (long id : ids) packet.ids.add(id);
        return packet;
    }

    static MyPrivateMessageActivity open(String nick) throws Exception {
        MyPrivateMessageActivity a = Robolectric.buildActivity(MyPrivateMessageActivity.class,
                new Intent().putExtra("EXTRA_TARGET_USER", nick)).setup().get();
        // Callers go on only once the chat client has a web server address.
        AppTestSupport.waitFor(() -> AppController.instance.chatClient.webserver != null);
        return a;
    }

    static View row(MyPrivateMessageActivity a, int position) {
        // The row is rendered anew on each call, which is why the tests call row() again after a
        // state change instead of keeping an earlier view.
        View row = a.adapter.getView(position, null, a.listView);
        new android.widget.FrameLayout(a).addView(row);
        return row;
    }

    static int status(long id) {
        // Reads the stored status rather than the in-memory message, so it follows database
        // updates.
        return ChatMessage.query("id = ?", String.valueOf(id)).get(0).status;
    }

    @Test
    public void textAndDocumentBothWaysWithDeliveryStates() throws Exception {
        MyPrivateMessageActivity a = open("bia-am");
        a.input.setText("Oi bia");
        // Typing alone must reach bia as a TYPING notice before anything is sent.
        AppTestSupport.waitFor(() -> got.stream().anyMatch(json -> "TYPING".equals(json.optString("text"))));
        a.findViewById(R.id.btn_send).performClick();
        JSONObject text = AppTestSupport.waitForValue(() -> biaGot("sendMsg"));
        assertEquals("Oi bia", text.getString("text"));
        assertEquals("ana-am", text.getString("target"));
        long id = a.messages.get(0).id;
        // Status 3 is reached without bia's help; status 5, which shows the read icon, comes only
        // after bia reports code 5 for the message's sequence.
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
        // Hands the picker's result straight to the activity, as if the user had chosen the file.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        JSONObject doc = AppTestSupport.waitForValue(() -> {
            JSONObject last = biaGot("sendMsg");
            return last != null && last.has("file_url") ? last : null;
        });
        assertEquals("document= plano.pdf", doc.getString("text"));
        // 14 is the byte length of "%PDF-1.4 plano": 8 for "%PDF-1.4", 1 for the space and 5 for
        // "plano".
        assertEquals(14, doc.getLong("size"));

        // bia writes back: a text and a document; ana's open chat shows them, and they are read
        bia.sendPacket(message("Oi ana @ana-am", null));
        String fileId = upload("%PDF notas", "notas.pdf");
        bia.sendPacket(message("document= notas.pdf", fileId));
        AppTestSupport.waitFor(() -> a.messages.size() == 4);
        assertEquals("Oi ana @ana-am", ((TextView) row(a, 2).findViewById(R.id.txt_message)).getText().toString().trim());
        // With ana's chat open, the received messages are reported to bia with code 5, with no
        // further action on ana's side.
        AppTestSupport.waitFor(() -> "5".equals(biaGot("notifyMsgStatus").optString("code")));
        assertEquals(5, a.messages.get(3).status);

        View received = row(a, 3);
        // The size comes from the 10 bytes of "%PDF notas".
        assertEquals("10 B", ((TextView) received.findViewById(R.id.txt_file_size)).getText().toString());
        received.findViewById(R.id.btn_download).performClick();
        AppTestSupport.waitFor(() -> a.messages.get(3).downloaded);
        assertArrayEquals("%PDF notas".getBytes(), Files.readAllBytes(new File(a.messages.get(3).filePath).toPath()));
        // Once downloaded, a tap on the balloon opens the file through the app's FileProvider with
        // the PDF type.
        row(a, 3).findViewById(R.id.chat_balloon).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertEquals("tv.ip.aulaam.fileprovider", view.getData().getAuthority());

        // a group's message goes to its members
        String group = stubs.api.GroupsApi.of(server).create(server.accounts.get("11111111111"), "Turma", false, server.accounts.get("22222222222")).id;
        MyPrivateMessageActivity g = Robolectric.buildActivity(MyPrivateMessageActivity.class,
                new Intent().putExtra("EXTRA_TARGET_USER", group).putExtra("EXTRA_IS_GROUP", true)).setup().get();
        c.fetchGroups();
        AppTestSupport.waitFor(() -> app.chat.client.db.ApiHelper.instance.getGroup(group) != null);
        g.input.setText("Oi turma");
        g.findViewById(R.id.btn_send).performClick();
        // The last sendMsg packet counts only once it carries group true, which skips the earlier
        // private messages.
        JSONObject toGroup = AppTestSupport.waitForValue(() -> biaGot("sendMsg").optBoolean("group") ? biaGot("sendMsg") : null);
        assertEquals(group, toGroup.getString("target"));
        assertEquals("ana-am", toGroup.getJSONArray("targets").getString(0));

        // the conversation list shows bia's chat with her last message, read
        MyConversationListActivity list = Robolectric.buildActivity(MyConversationListActivity.class).setup().get();
        ConversationListFragment fragment = list.fragment;
        AppTestSupport.waitFor(() -> fragment.visibleConversations.size() == 2, 100);
        app.chat.client.model.Conversation biaChat = fragment.visibleConversations.get(1);
        // Type 5 is the document type used in stored(), matching bia's last message, notas.pdf.
        assertEquals(5, biaChat.messageType);
        assertEquals(0, app.chat.client.db.ApiHelper.instance.getUnreadCount("bia-am"));
    }

    /** A stored message of bia's chat (out: sent by ana), a day apart from day 0. */
    static ChatMessage stored(int type, boolean out, String text, int status, int day) {
        ChatMessage m = new ChatMessage();
        m.chatId = "bia-am";
        m.sender = out ? "ana-am" : "bia-am";
        m.type = type;
        m.text = text;
        m.status = status;
        // Day 0 is 1700000000000 ms, and each day adds 86400000 ms, so day 1 is 1700086400000.
        // Multiplying by the long 86400000L keeps the product a long, so it cannot overflow int.
        m.timestamp = 1700000000000L + day * 86400000L;
        return m;
    }

    @Test
    public void bubblesOfEachKind() throws Exception {
        // Messages are stored before the activity opens, so it loads them in this order: one text
        // on day 0, then five messages on day 1.
        stored(0, false, "oi a@b @bia-am www.exemplo.com", 5, 0).store();
        ChatMessage voice = stored(2, false, "audio= voz.m4a 3", 5, 1);
        voice.name = "voz.m4a";
        voice.duration = 3;
        // The voice file is put on the chat web server so the download button has something to
        // fetch.
        voice.fileId = upload("RIFF voz", "voz.m4a");
        voice.fileUrl = chat.webserver() + "/file/" + voice.fileId;
        voice.store();
        ChatMessage video = stored(3, true, "video= aula.mp4 9", 3, 1);
        video.filePath = "/sdcard/aula.mp4";
        video.store();
        ChatMessage contact = stored(6, false, "Contato", 5, 1);
        contact.contact = "caio-am";
        contact.store();
        stored(9, false, "Você removeu o grupo", 5, 1).store();
        ChatMessage doc = stored(5, true, "document= plano.pdf", 2, 1);
        doc.name = "plano.pdf";
        doc.filePath = "/sdcard/plano.pdf";
        doc.store();
        MyPrivateMessageActivity a = open("bia-am");

        // day headers, mentions (a@b is none) and links
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.date_header).getVisibility());
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.date_header).getVisibility());
        assertEquals(View.GONE, row(a, 2).findViewById(R.id.date_header).getVisibility());
        TextView text = row(a, 0).findViewById(R.id.txt_message);
        android.text.Spanned spans = (android.text.Spanned) text.getText();
        assertEquals(0, spans.getSpans(0, spans.length(), android.text.style.URLSpan.class).length);
        android.text.style.ClickableSpan[] links = spans.getSpans(0, spans.length(), android.text.style.ClickableSpan.class);
        assertEquals(2, links.length);
        for (android.text.style.ClickableSpan link : links) link.onClick(text);
        assertEquals("http://www.exemplo.com", shadowOf(a).getNextStartedActivity().getData().toString());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        a.getSupportFragmentManager().popBackStackImmediate();

        // audio: downloaded with the button (its chat shows progress meanwhile), then played and paused
        View audio = row(a, 1);
        audio.findViewById(R.id.btn_download).performClick();
        // The row is rendered again to see the progress bar that the click turned on.
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.download_progress).getVisibility());
        AppTestSupport.waitFor(() -> a.messages.get(1).downloaded);
        // Tells Robolectric's ShadowMediaPlayer that the downloaded file lasts 3000 ms, so the
        // player can prepare that path.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(a.messages.get(1).filePath),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // Rendered again after the download, so the play button matches the downloaded state.
        audio = row(a, 1);
        audio.findViewById(R.id.btn_play).performClick();
        assertTrue(a.playbackManager.getPlayer().isPlaying());
        audio.findViewById(R.id.btn_play).performClick();
        assertFalse(a.playbackManager.getPlayer().isPlaying());

        // video plays in the image screen; the contact opens its profile; a notice; a document being sent
        row(a, 2).findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(MyImageViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("video/*", play.getStringExtra("mime"));
        assertEquals("/sdcard/aula.mp4", play.getStringExtra("IMAGE_FILE_URI"));
        row(a, 3).findViewById(R.id.chat_balloon).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("caio-am", ((platform.client.common.fragments.ProfileFragment) a.getSupportFragmentManager().getFragments().get(0)).nick);
        assertEquals("Você removeu o grupo", ((TextView) row(a, 4).findViewById(R.id.txt_message)).getText().toString());
        // The outgoing document, stored with status 2, still shows as being sent.
        View sending = row(a, 5);
        assertEquals(View.VISIBLE, sending.findViewById(R.id.upload_progress).getVisibility());
        assertEquals(View.VISIBLE, sending.findViewById(R.id.icon_status_sending).getVisibility());

        // a long press selects; the menu deletes the selection
        row(a, 0).findViewById(R.id.llab).performLongClick();
        assertTrue(a.isSelected(a.messages.get(0)));
        // Selection mode shows the selection view on other rows too, here the last one.
        assertEquals(View.VISIBLE, row(a, 5).findViewById(R.id.selection_view).getVisibility());
        // Menu item 1 deletes the selection: six messages become five, and selection mode ends.
        shadowOf(a).clickMenuItem(1);
        assertEquals(5, a.messages.size());
        assertFalse(a.isSelectionMode());
    }

    /** While the chat service is down a message fails; once it is back, a tap on the failed mark reopens the link and sends it. */
    @Test
    public void aRetryAfterTheServiceWasDownReopensTheLink() throws Exception {
        MyPrivateMessageActivity a = open("bia-am");
        // Stopping the service closes the app's chat link, so the send below ends at status 1.
        chat.stop();
        AppTestSupport.waitFor(() -> c.chatClient.closed);
        a.input.setText("tente");
        a.findViewById(R.id.btn_send).performClick();
        AppTestSupport.waitFor(() -> status(a.messages.get(0).id) == 1);
        chat.start();
        // Status 3 is the same state a sent message reaches in the first test.
        row(a, 0).findViewById(R.id.icon_failed).performClick();
        AppTestSupport.waitFor(() -> status(a.messages.get(0).id) == 3);
    }

    /** A file whose upload cannot reach the web server fails its message. */
    @Test
    public void anUploadThatCannotConnectFailsTheMessage() throws Exception {
        open("bia-am");
        // Points uploads at port 1 on the loopback address, which the upload cannot connect to.
        c.chatClient.webserver = "http://127.0.0.1:1";
        ChatMessage doc = stored(5, true, "document= plano.pdf", 0, 0);
        doc.name = "plano.pdf";
        doc.filePath = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plano.pdf").getPath();
        Files.write(new File(doc.filePath).toPath(), "%PDF plano".getBytes());
        // The stored document starts at status 0 and must upload its file first; the failed upload
        // moves it to status 1.
        c.sendMessage(doc, true);
        AppTestSupport.waitFor(() -> status(doc.id) == 1);
    }

    @Test
    public void expiredFilesAreRenewedOrUploadedAgain() throws Exception {
        open("bia-am");
        ChatMessage doc = stored(5, true, "document= plano.pdf", 0, 0);
        doc.name = "plano.pdf";
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plano.pdf");
        Files.write(file.toPath(), "%PDF plano".getBytes());
        doc.filePath = file.getPath();
        c.sendMessage(doc, true);
        String first = AppTestSupport.waitForValue(() -> biaGot("sendMsg")).getString("file_id");

        // bia cannot fetch it any more: the file is up no longer, so ana uploads it again
        chat.fileLifetime = 0;
        ChatPacket renew = new ChatPacket(ChatAction.RENEW_MEDIA);
        renew.target = "ana-am";
        renew.fileId = first;
        bia.sendPacket(renew);
        JSONObject renewed = AppTestSupport.waitForValue(() -> biaGot("renewMedia")).getJSONArray("msgs").getJSONObject(0);
        assertNotEquals(first, renewed.getString("file_id"));
        // The new id is also written to ana's stored message.
        assertEquals(renewed.getString("file_id"), ChatMessage.query("id = ?", String.valueOf(doc.id)).get(0).fileId);
        // while the file is up, its link is given again as it is
        chat.fileLifetime = 60000;
        got.clear();
        renew.fileId = renewed.getString("file_id");
        bia.sendPacket(renew);
        assertEquals(renew.fileId, AppTestSupport.waitForValue(() -> biaGot("renewMedia")).getJSONArray("msgs").getJSONObject(0).getString("file_id"));

        // ana cannot fetch bia's file: she asks bia, and fetches the one bia renews
        String old = upload("%PDF notas", "notas.pdf");
        bia.sendPacket(message("document= notas.pdf", old));
        AppTestSupport.waitFor(() -> ChatMessage.query("file_id = ?", old).size() == 1);
        chat.fileLifetime = 0;
        got.clear();
        // Dispatching the received message while its file is expired makes ana send bia a
        // renewMedia request naming the old id.
        c.dispatchMessage(ChatMessage.query("file_id = ?", old).get(0));
        assertEquals(old, AppTestSupport.waitForValue(() -> biaGot("renewMedia")).getString("file_id"));
        chat.fileLifetime = 60000;
        ChatPacket answer = message("document= notas.pdf", upload("%PDF notas", "notas.pdf"));
        // bia answers with a fresh upload of the same file, sent as RENEW_MEDIA and naming the old
        // id, so ana can match it to her stored message and download it; a non-null file_path
        // shows the download finished.
        answer.action = ChatAction.RENEW_MEDIA;
        answer.target = "ana-am";
        answer.fileId = old;
        bia.sendPacket(answer);
        AppTestSupport.waitFor(() -> ChatMessage.query("name = 'notas.pdf' AND file_path IS NOT NULL").size() == 1);
    }

    /** bia uploads a file; its id. */
    String upload(String content, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes());
        final String[] id = new String[1];
        biaClient.uploadFile(chat.webserver(), file, name, new okhttp3.Callback() {
            // A failure leaves id[0] null, so the wait below keeps waiting.
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
            }

            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                // Takes the word characters after "id":" in the JSON body; for {"id":"abc123"} it
                // gives abc123.
                id[0] = response.body().string().replaceAll(".*\"id\":\"(\\w+)\".*", "$1");
            }
        });
        return AppTestSupport.waitForValue(() -> id[0]);
    }

    /** bia's message to ana, as the app's bubbles write it (file: a file id, or null). */
    ChatPacket message(String text, String file) {
        ChatPacket packet = new ChatPacket(ChatAction.SEND_MSG);
        // Sequence numbers start above 100 and grow with the number of packets bia has received.
        packet.sequence = got.size() + 100;
        // The JSON body is built by a lambda; JSONException is checked, so it is rethrown
        // unchecked to fit the lambda.
        packet.pending.add(() -> {
            try {
                // putOpt leaves file_id out when file is null, so a text message carries no file
                // field.
                return new JSONObject().put("type", "text").put("text", text).put("target", "ana-am").putOpt("file_id", file);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return packet;
    }
}
