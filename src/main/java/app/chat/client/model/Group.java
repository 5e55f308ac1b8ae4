package app.chat.client.model;

/**
 * A chat group as stored in my_groups.
 */
public class Group {

    public String id;
    public boolean isAdmin;
    /** Set when this user has left the group or the server no longer knows it. */
    public boolean hasLeft;
    /** The id of the group's photo (AppConfig.getImageUrl), or null. */
    public String avatar;
}
