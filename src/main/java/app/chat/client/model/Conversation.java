package app.chat.client.model;

/**
 * One row of the conversation list: a direct chat or a group with its last message, or (type
 * USER) a followed user that a search adds.
 */
public class Conversation {

    public enum Type {
        USER
    }

    /** The user's nick, or the group's id. */
    public String name;
    public CharSequence displayName;
    /** USER for the people rows that a search adds; null for the stored conversations. */
    public Type type;
    public boolean isGroup;
    public boolean isBroadcast;
    public boolean isMuted;
    public int userFlags;

    public long lastMessageId;
    public String lastMessage;
    public int messageType;
    public int messageStatus;
    public boolean isOutgoing;
    public String senderName;
    public long timestamp;

    /** Negative until it is read from the database. */
    public int unreadCount = -1;
    public boolean showHeader;

    /** When the last message was sent (0 without messages). */
    public long getTimestamp() {
        return timestamp;
    }

    /** The display name, or the name when there is none. */
    public String getTitle() {
        return displayName == null || displayName.length() == 0 ? name : displayName.toString();
    }
}
