package app.chat.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat service's connection as the screens reach it (AppController.chatService.connection.client):
 * the users no longer followed. The packets go over AppController.chatClient, and the chat
 * service tells every user's presence, so nothing is sent for these.
 */
public class ChatService {

    public final Connection connection = new Connection();

    public static class Connection {
        public final Client client = new Client();
    }

    public static class Client {

        /** The users whose presence and typing are no longer to be followed, not yet sent. */
        public final List<String> removedImUsers = new ArrayList<>();

        /** Stop following the user's presence and typing. */
        public void requestDelImUser(String nick) {
            removedImUsers.add(nick);
        }
    }
}
