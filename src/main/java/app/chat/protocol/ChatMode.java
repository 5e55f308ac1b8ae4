package app.chat.protocol;

/** How a line of chat goes to the room server. */
public enum ChatMode {
    /** A message to a room ("#room") or a user. */
    CHAT_MSG_MODE_PRIVMSG("PRIVMSG"),
    /** The room's topic: its shared data (the player's "yt" playlist; empty for none). */
    CHAT_MSG_MODE_TOPIC("TOPIC");

    public final String command;

    ChatMode(String command) {
        this.command = command;
    }
}
