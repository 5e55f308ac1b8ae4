package app.chat.client.model;

/**
 * The settings the chat screen keeps for the room it shows: whether the room is temporary (not
 * kept after it is left) and hidden from the lists.
 */
public class ChannelDb {

    public boolean temporary;
    public boolean hidden;

    /** Forgets the room's settings when the room is left. */
    public void clear() {
        temporary = false;
        hidden = false;
    }
}
