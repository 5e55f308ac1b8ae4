package platform.client.common.util;

import app.util.ActivityEvent;

/**
 * A notification from the chat server: its type, the room it came from (null for a private
 * message), its text and, for replies that carry data, the parsed payload. It is an ActivityEvent,
 * as the main screen's list fragments take it.
 */
public class Event extends ActivityEvent {

    public Type type;
    public String room;
    public String text;
    public Object payload;

    public enum Type {
        NOTIFICATION_CHAT,
        N0TIFICATION_INVITE,
        NOTIFICATION_CTCP,
        NOTIFICATION_GET_USER_INFO,
        NOTIFICATION_GET_USER_RELATIONS_FROM
    }

    /**
     * The delivery state of a sent message. The ordinal is the status code the conversation list
     * and the chat bubbles read: 0 and 2 sending, 1 failed, 3 received by the server, 4 received by
     * the other client, 5 read.
     */
    public enum MessageStatus {
        PENDING,
        FAILED,
        SENDING,
        SERVER_RECEIVED,
        CLIENT_RECEIVED,
        READ
    }
}
