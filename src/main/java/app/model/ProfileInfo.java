package app.model;

/**
 * A user's public profile as the server and the local user table describe it.
 */
public class ProfileInfo {

    public String nick;
    public String name;
    public String avatarId;
    public String avatar;

    /** The display name; null or empty when the user has set none. */
    public String getName() {
        return name;
    }
}
