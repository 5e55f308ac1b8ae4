package app.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import app.controller.ApiClient;
import app.controller.AppController;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The app's link to the chat service: a WebSocket that carries ChatPackets as JSON text, both
 * ways ("action" is the ChatAction's wire name, a packet's pending messages go as "msgs"). It
 * opens with a hello whose code is the session's token; the service answers with its own hello,
 * whose webserver is where media files are uploaded, then sends what waits for the user. The
 * packets that come in go to the receiver on the main thread.
 */
public class ChatServiceLink extends WebSocketListener {

    /** Takes the packets that come in, and hears when the link closes. */
    public interface Receiver {
        void onPacket(ChatServiceLink link, ChatPacket packet, JSONObject json);

        void onClosed(ChatServiceLink link);
    }

    public final Receiver receiver;
    /** The session token the link said hello with. */
    public String token;
    public WebSocket socket;
    /** The service's web server for media files, from its hello; null until then. */
    public String webserver;
    public volatile boolean closed;
    final Handler main = new Handler(Looper.getMainLooper());

    public ChatServiceLink(Receiver receiver) {
        this.receiver = receiver;
    }

    /** Opens the link to the service at url for the client's session. */
    public void connect(ApiClient client, String url) {
        token = client.token;
        socket = client.openSocket(url, this);
        ChatPacket hello = new ChatPacket(ChatAction.HELLO);
        hello.code = token;
        sendPacket(hello);
    }

    /** Sends the packet with its pending messages; false when the link is closed. */
    public boolean sendPacket(ChatPacket packet) {
        if (AppController.debugLogging) {
            Log.d("WEBCHATLOG", "send " + packet.action);
        }
        return socket != null && !closed && socket.send(toJson(packet).toString());
    }

    public void close() {
        closed = true;
        if (socket != null) {
            socket.close(1000, null);
        }
    }

    /** Uploads the media's file again; once it is up, the message goes out in the packet (UploadCallback). */
    public static void retryMediaUpload(ChatServiceLink sender, ChatMessage media, ChatPacket message) {
        AppController.instance.apiClient.uploadFile(sender.webserver, new File(media.filePath), media.name,
                new UploadCallback(sender, media, message));
    }

    /** The packet as the service reads it: its action and the fields that are set. */
    public static JSONObject toJson(ChatPacket packet) {
        JSONObject json = new JSONObject();
        try {
            json.put("action", packet.action.wireName);
            putText(json, "target", packet.target);
            putText(json, "code", packet.code);
            putText(json, "text", packet.text);
            putText(json, "file_id", packet.fileId);
            putText(json, "file_url", packet.fileUrl);
            putText(json, "webserver", packet.webserver);
            putText(json, "webSocket", packet.webSocket);
            if (packet.group) json.put("group", true);
            if (packet.all) json.put("all", true);
            if (packet.pushSeq != 0) json.put("pushSeq", packet.pushSeq);
            if (packet.sequence != 0) json.put("sequence", packet.sequence);
            if (packet.lastId != 0) json.put("last_id", packet.lastId);
            if (packet.limit != 0) json.put("limit", packet.limit);
            if (packet.type.code != 0) json.put("type", packet.type.code);
            if (!packet.ids.isEmpty()) json.put("ids", new JSONArray(packet.ids));
            if (!packet.authTargets.isEmpty()) json.put("targets", new JSONArray(packet.authTargets));
            if (!packet.pending.isEmpty()) {
                JSONArray msgs = new JSONArray();
                for (JsonSource message : packet.pending) {
                    msgs.put(message.toJson());
                }
                json.put("msgs", msgs);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static void putText(JSONObject json, String key, String value) throws JSONException {
        if (value != null && !value.isEmpty()) {
            json.put(key, value);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, final String text) {
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(text);
                    ChatPacket packet = new ChatPacket(json);
                    if (packet.action == ChatAction.HELLO) {
                        webserver = packet.webserver;
                    }
                    receiver.onPacket(ChatServiceLink.this, packet, json);
                } catch (JSONException e) {
                    Log.e("WEBCHATLOG", "not a packet: " + text, e);
                }
            }
        });
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        end();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.w("WEBCHATLOG", "chat service link failed: " + t);
        end();
    }

    private void end() {
        closed = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                receiver.onClosed(ChatServiceLink.this);
            }
        });
    }
}
