package app.core.client.model;

/**
 * A chat group as the group screens read it: its id and the code of its invite link.
 */
public class GroupInfo {

    public String groupId;
    public String inviteCode;

    public String getInviteCode() {
        return inviteCode;
    }
}
