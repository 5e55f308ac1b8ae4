package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.chat.attachment.AudioChatAttachment;
import app.chat.attachment.ChatAttachment;
import app.chat.attachment.ContactChatAttachment;
import app.chat.attachment.ControlMessagesChatAttachment;
import app.chat.attachment.DocumentChatAttachment;
import app.chat.attachment.TextChatAttachment;
import app.chat.attachment.VideoChatAttachment;
import app.chat.client.db.ApiHelper;
import app.controller.AppController;
import app.util.ActivityEvent;
import platform.client.common.util.Event;
import tv.ip.my.model.chatAttachments.ChatBubbleView;

/**
 * A chat message as the app keeps it (a row of my_private_message): the conversation it belongs
 * to (chatId: a user's nick or a group's id), its sender, text, kind (type, an ActivityEvent.Kind
 * code), delivery status and time; local marks a message made on this device (such as a notice)
 * that the server never sent. A media message also has its file: the id and URL the chat
 * service's web server gave it, its local path, name, size (bytes) and duration (seconds). Its
 * bubble is the ChatAttachment of its kind, which also writes it out for the chat service (toJson).
 */
public class ChatMessage implements JsonSource {

    /** The row's id in my_private_message; 0 until stored. */
    public long id;
    public String chatId;
    public String sender;
    public String text;
    public int type;
    public int status;
    public long timestamp;
    public boolean local;
    public boolean isGroup;
    /** Sent by this user (direction 1). */
    public boolean outgoing;
    /** Where the message goes: the chat's nick or group id. */
    public String target;
    /** The chat service's id of a received message, which its acks name. */
    public long remoteId;
    public String fileId;
    public String fileUrl;
    public String filePath;
    public String name;
    public long size;
    public long duration;
    /** The file is on this device: a sent one always, a received one once downloaded. */
    public boolean downloaded;
    /** What the bubble shows or opens: the text, or a document's local file. */
    public String body;
    /** A contact message's nick. */
    public CharSequence contact;
    public boolean showDateHeader;
    public CharSequence dateHeader;
    /** The audio bubble's state (AudioChatAttachment.handleMediaState): 1 ready or paused, 2 playing. */
    public int playState = 1;
    /** Where a paused audio stands, in milliseconds. */
    public int progress;
    // The rooms' chats set these; a private chat leaves them as they are.
    public boolean isChannel;
    public boolean hasChannelStyle;
    public boolean highlighted;
    public boolean isMine;
    public boolean allowRetry;
    public String transferMode;
    public Object streamSource;
    public String thumbnailBase64;

    /** The views of a bubble, kept in its row's tag. */
    public static class ViewHolder {
        public TextView statusText, nameText, dateText, dateHeader, messageText, durationText, fileSizeText, subtitle, txtDuration;
        public ImageView sendingIcon, serverReceivedIcon, clientReceivedIcon, readIcon, failedIcon;
        public View llabView, selectionView, chatBalloon, parentChatBalloon, balloonParent, parentBalloon;
        public View downloadView, downloadProgress, uploadProgress, progressView, btnDownload, btnPlay;
        public View avatarView, iconView, videoInfo, playVideoView;
        public ChatBubbleView balloon, balloonLayout;
        public ImageButton downloadButton, playButton;
        public AppCompatSeekBar progressBar;
        public SimpleDraweeView avatar, imgThumb;
    }

    /** Completes the message before it is stored: whether its chat is a stored group, its target and time when unset. */
    public void prepare() {
        isGroup = ApiHelper.ChatSettings.findGroup(chatId) != null;
        if (target == null) {
            target = chatId;
        }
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
            json.put("remote_id", remoteId);
            json.put("file_id", fileId);
            json.put("file_url", fileUrl);
            json.put("file_path", filePath);
            json.put("name", name != null ? name : contact);
            json.put("size", size);
            json.put("duration", duration);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    // --- Room chat: a class room's message

    /** The room chat's kind of entry (2: a message the user wrote). */
    public int kind;
    /** When this device sent it, on the chat service's clock. */
    public long sentAt;

    /** The message was read (status READ). */
    public boolean isRead() {
        return status >= Event.MessageStatus.READ.ordinal();
    }

    /** Stores the message and lists its conversation. */
    public void store() {
        prepare();
        id = AppController.instance.storeMessage(serialize());
        AppController.instance.setLastMessage(chatId, this);
    }

    /** The chat event that tells the screens of this message. */
    public Event toEvent() {
        Event event = new Event();
        event.type = Event.Type.NOTIFICATION_CHAT;
        event.text = text;
        event.payload = chatId;
        return event;
    }

    public Date getTimestamp() {
        return new Date(timestamp);
    }

    public boolean isSent() {
        return outgoing;
    }

    public boolean isOutgoing() {
        return isSent();
    }

    /** The bubble of the message's kind. */
    public ChatAttachment createAttachment(Context context, ChatController controller) {
        switch (type) {
            case 2:
                return new AudioChatAttachment(context, controller, this);
            case 3:
                return new VideoChatAttachment(context, controller, this);
            case 5:
                return new DocumentChatAttachment(context, controller, this);
            case 6:
                return new ContactChatAttachment(context, controller, this);
            case 9:
                return new ControlMessagesChatAttachment(context, controller, this);
            default:
                return new TextChatAttachment(context, controller, this);
        }
    }

    /** The message as the chat service takes it (its bubble's JSON). */
    @Override
    public JSONObject toJson() {
        try {
            return createAttachment(AppController.instance.application, null).toJson();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setFileUrl(String url, boolean save) {
        fileUrl = url;
        if (save) save("file_url", url);
    }

    public void setFileId(String id, boolean save) {
        fileId = id;
        if (save) save("file_id", id);
    }

    public void setFilePath(String path, boolean save) {
        filePath = path;
        downloaded = path != null;
        if (type == ActivityEvent.Kind.DOCUMENT.code) body = path;
        if (save) save("file_path", path);
    }

    /** The file is on the web server under this id. */
    public void setUploaded(String id, boolean save) {
        setFileId(id, save);
    }

    /** Writes one column of the message's row. */
    public void save(String column, Object value) {
        ApiHelper.instance.getWritableDatabase().execSQL("UPDATE my_private_message SET " + column + " = ? WHERE id = ?",
                new Object[]{value, id});
    }

    /** The stored messages that match the selection (its values as ? parameters), oldest first. */
    public static List<ChatMessage> query(String selection, String... args) {
        List<ChatMessage> list = new ArrayList<>();
        Cursor cursor = ApiHelper.instance.getReadableDatabase().rawQuery(
                "SELECT * FROM my_private_message WHERE " + selection + " ORDER BY timestamp, id", args);
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public static ChatMessage fromCursor(Cursor c) {
        ChatMessage m = new ChatMessage();
        m.id = c.getLong(c.getColumnIndexOrThrow("id"));
        m.chatId = m.target = c.getString(c.getColumnIndexOrThrow("target_user"));
        m.sender = c.getString(c.getColumnIndexOrThrow("sender"));
        m.text = c.getString(c.getColumnIndexOrThrow("message"));
        m.type = c.getInt(c.getColumnIndexOrThrow("media_type"));
        m.status = c.getInt(c.getColumnIndexOrThrow("status"));
        m.outgoing = c.getInt(c.getColumnIndexOrThrow("direction")) == 1;
        m.local = c.getInt(c.getColumnIndexOrThrow("notice")) == 1;
        m.isGroup = c.getInt(c.getColumnIndexOrThrow("is_group")) == 1;
        m.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
        m.remoteId = c.getLong(c.getColumnIndexOrThrow("remote_id"));
        m.fileId = c.getString(c.getColumnIndexOrThrow("file_id"));
        m.fileUrl = c.getString(c.getColumnIndexOrThrow("file_url"));
        m.name = c.getString(c.getColumnIndexOrThrow("name"));
        m.size = c.getLong(c.getColumnIndexOrThrow("size"));
        m.duration = c.getLong(c.getColumnIndexOrThrow("duration"));
        m.body = m.text;
        if (m.type == ActivityEvent.Kind.CONTACT.code) {
            m.contact = m.name;
        }
        m.setFilePath(c.getString(c.getColumnIndexOrThrow("file_path")), false);
        return m;
    }

    /**
     * A message the chat service brought: targets[0] is its sender, the chat is the packet's target.
     * A media message's kind and name travel in its text ("audio= name secs[ 1]", "video= name
     * secs", "document= name"); a contact in "contact".
     */
    public static ChatMessage received(ChatPacket packet, JSONObject json) {
        ChatMessage m = new ChatMessage();
        m.chatId = m.target = packet.target;
        m.sender = packet.authTargets.isEmpty() ? packet.target : packet.authTargets.get(0);
        m.isGroup = packet.group;
        m.remoteId = packet.sequence;
        m.text = packet.text;
        m.timestamp = json.optLong("sent", AppController.instance.getTimeSinceSync());
        m.type = packet.type.code;
        m.fileId = packet.fileId.isEmpty() ? null : packet.fileId;
        m.fileUrl = packet.fileUrl.isEmpty() ? null : packet.fileUrl;
        m.size = json.optLong("size");
        String text = packet.text;
        if (json.has("contact")) {
            m.type = ActivityEvent.Kind.CONTACT.code;
            m.name = json.optString("contact");
        } else if (m.fileId != null && (text.startsWith("audio= ") || text.startsWith("video= "))) {
            m.type = text.startsWith("audio= ") ? ActivityEvent.Kind.AUDIO.code : ActivityEvent.Kind.VIDEO.code;
            String rest = text.substring(7);
            if (m.type == ActivityEvent.Kind.AUDIO.code && rest.endsWith(" 1")) {
                rest = rest.substring(0, rest.length() - 2);
            }
            int space = rest.lastIndexOf(' ');
            m.name = space < 0 ? rest : rest.substring(0, space);
            try {
                m.duration = Long.parseLong(rest.substring(space + 1));
            } catch (NumberFormatException e) {
                m.name = rest;
            }
        } else if (m.fileId != null && text.startsWith("document= ")) {
            m.type = ActivityEvent.Kind.DOCUMENT.code;
            m.name = text.substring(10);
        }
        return m;
    }
}
