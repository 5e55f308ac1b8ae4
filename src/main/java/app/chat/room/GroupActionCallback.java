package app.chat.room;

import app.chat.client.model.Group;
import app.controller.ApiCallback;
import app.util.ActivityEvent.NotificationType;

/**
 * The reply to leaving or deleting a group from the conversation list: the list is refreshed. The
 * conversations issue joins it with GroupUpdateCallback (the notice message, the group refetch).
 */
public class GroupActionCallback extends ApiCallback {

    public final ConversationListFragment fragment;
    public final Group group;

    public GroupActionCallback(ConversationListFragment fragment, Group group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public void onSuccess(Object result, NotificationType type) {
        fragment.refreshList();
    }
}
