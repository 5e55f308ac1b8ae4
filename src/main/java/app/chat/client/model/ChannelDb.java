package app.chat.client.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.chat.ChatMessage;

/**
 * What the chat screen keeps of the room it shows: its messages, its members (nick, and whether
 * the member is an operator), the members muted in it, and whether the room is temporary (not kept
 * after it is left) and hidden from the lists.
 */
public class ChannelDb {

    public boolean temporary;
    public boolean hidden;
    public final List<ChatMessage> messages = new ArrayList<>();
    /** The members by nick, true for operators, in the order they came. */
    public final Map<String, Boolean> users = new LinkedHashMap<>();
    public final List<String> mutedUsers = new ArrayList<>();

    /** Drops the message with this id. */
    public void remove(long id) {
        for (Iterator<ChatMessage> it = messages.iterator(); it.hasNext(); ) {
            if (it.next().id == id) {
                it.remove();
            }
        }
    }

    public void setMuted(String nick, boolean muted) {
        mutedUsers.remove(nick);
        if (muted) {
            mutedUsers.add(nick);
        }
    }

    /** Forgets the room when it is left. */
    public void clear() {
        temporary = false;
        hidden = false;
        messages.clear();
        users.clear();
        mutedUsers.clear();
    }
}
