package app.chat;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.client.db.ApiHelper;
import app.controller.AppController;

/**
 * A chat message as the app keeps it: the conversation it belongs to (chatId: a user's nick or a
 * group's id), its sender, text, kind (type, an ActivityEvent.Kind code), status and time; local
 * marks a message made on this device (such as a notice) that the server never sent.
 */
public class ChatMessage {

    public String chatId;
    public String sender;
    public String text;
    public int type;
    public int status;
    public long timestamp;
    public boolean local;
    public boolean isGroup;

    /** Completes the message before it is stored: whether its chat is a stored group, and its time when unset. */
    public void prepare() {
        isGroup = ApiHelper.ChatSettings.findGroup(chatId) != null;
        if (timestamp == 0) {
            timestamp = AppController.instance.getTimeSinceSync();
        }
    }

    /** The message as JSON text, as AppController.storeMessage takes it. */
    public String serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put("chat_id", chatId);
            json.put("sender", sender);
            json.put("text", text);
            json.put("type", type);
            json.put("status", status);
            json.put("timestamp", timestamp);
            json.put("local", local);
            json.put("is_group", isGroup);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    // --- Room chat (issue 11): a class room's message

    /** The room server's id of the message; -1 for one it gave none (such as the user's own). */
    public long id = -1;
    /** The room chat's kind of entry (2: a message the user wrote). */
    public int kind;
    /** When this device sent it, on the chat service's clock. */
    public long sentAt;

    /** The message was read (status READ). */
    public boolean isRead() {
        return status >= platform.client.common.util.Event.MessageStatus.READ.ordinal();
    }
}
