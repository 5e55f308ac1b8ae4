package app.chat.room;

import app.controller.ApiCallback;
import app.util.ActivityEvent.NotificationType;

/**
 * The reply to leaving a group (removing one's own membership): the list is refreshed. The
 * conversations issue joins it with LeaveGroupCallback (the notice message, the group refetch).
 */
public class RemoveMemberCallback extends ApiCallback {

    public final ConversationListFragment fragment;
    public final String groupId;

    public RemoveMemberCallback(ConversationListFragment fragment, String groupId) {
        this.fragment = fragment;
        this.groupId = groupId;
    }

    @Override
    public void onSuccess(Object result, NotificationType type) {
        fragment.refreshList();
    }
}
