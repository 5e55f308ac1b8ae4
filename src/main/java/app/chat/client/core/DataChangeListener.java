package app.chat.client.core;

import app.chat.client.model.Group;

/**
 * Told when the app's stored data changes: a user, a group, the conversations, or the contacts
 * (classes and channels). A list fragment registers one while it is started (DeviceSession).
 */
public interface DataChangeListener {

    void onUserUpdated(String user);

    void onGroupUpdated(Group group);

    void onConversationsUpdated();

    void onContactsUpdated();
}
