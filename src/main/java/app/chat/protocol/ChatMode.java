package app.chat.protocol;

/** How a line of chat goes to the room server. */
public enum ChatMode {
    /** A message to a room ("#room") or a user. */
    CHAT_MSG_MODE_PRIVMSG("PRIVMSG");

    public final String command;

    ChatMode(String command) {
        this.command = command;
    }
}
