package app.chat.client.controller;

import java.util.ArrayList;
import java.util.List;

import app.chat.ChatMessage;
import app.chat.client.db.ApiHelper;
import app.chat.protocol.ChatMode;
import app.chat.room.ChatPresenter;
import app.chat.room.RoomChatFragment;
import app.controller.AppController;
import app.controller.ClassRepository;
import app.model.ClassItem;

/**
 * The classes' chat rooms on the room server: the room the user is in (one at a time), its session
 * (connection, messages and members) and the chat screen that hears the room's events.
 */
public class ChatController {

    /** The room the user is in. */
    public String channel;
    public ClassItem currentRoom;
    /** Where the rooms and their servers are known. */
    public final ClassRepository roomRegistry;
    public final RoomSession session = new RoomSession(this);
    /** The chat screen of the room, told of its events on the main thread. */
    public ChatPresenter roomListener;
    /** The rooms' chats open on screens, the latest last: when the one holding the link closes, the one before takes it again. */
    public final List<RoomChatFragment> openRooms = new ArrayList<>();

    public ChatController(AppController controller) {
        roomRegistry = controller.contactsManager;
    }

    /** Sends the user's message to the room (once connected) and counts it in today's sent messages. */
    public void queueMessage(ChatMessage message, boolean resend) {
        session.client.sendMessage(message.text, "#" + channel, ChatMode.CHAT_MSG_MODE_PRIVMSG);
        if (!resend) {
            ApiHelper.instance.addToCounter(channel, false, 1);
        }
    }

    /** Drops the message from the room's messages here. */
    public void removeMessage(long id) {
        session.channelDb.remove(id);
    }
}
