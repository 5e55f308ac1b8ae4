package app.chat.client.core;

import app.chat.client.model.Group;

/**
 * Told when the app's stored data changes: a user, a group, the conversations, or the contacts
 * (classes and channels). A list fragment registers one while it is started (ControllerFragment).
 * Only the contacts change must be handled; the others are ignored unless overridden.
 */
public interface DataChangeListener {

    default void onUserUpdated(String user) {
    }

    default void onGroupUpdated(Group group) {
    }

    default void onConversationsUpdated() {
    }

    void onContactsUpdated();
}
