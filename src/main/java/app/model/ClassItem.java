package app.model;

/**
 * A class ("Turma") the user belongs to: its chat channel, name and title, its place in the list
 * and whether the user moderates it.
 */
public class ClassItem {

    public String channelId;
    public String name;
    public String title;
    public long priority;
    public boolean isOperator;

    // --- Classes: the room's server and limits
    /** The room server the class's chat is on, as "host:port" (empty for none). */
    public String server = "";
    /** Messages a member may send a day: below 0 no limit, 0 none. */
    public int messageLimit = -1;
    /** The chat is closed to members (not operators). */
    public boolean locked;
    /** The transmission time (ms) a member may use a week without asking; 0: they must ask. */
    public long txLimit;
}
