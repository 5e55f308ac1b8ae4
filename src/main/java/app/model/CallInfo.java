package app.model;

/**
 * A user as the call and video screens list it. Two entries are the same user when their names
 * are equal.
 */
public class CallInfo {

    public String name;
    public boolean online;
    public boolean favorite;
    public boolean pinned;
    public boolean highlighted;
    public boolean selected;
    /** The member asks to send the camera (what the room's operators see). */
    public boolean flagged;
    public long timestamp;

    public CallInfo(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CallInfo)) {
            return false;
        }
        String other = ((CallInfo) o).name;
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
