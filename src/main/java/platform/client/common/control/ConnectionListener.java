package platform.client.common.control;

import platform.client.common.activities.BaseActivity;
import platform.client.common.util.Event;

/**
 * A screen's listener for the engine's and the chat service's events (AppController hands them to
 * the listener of the screen in front). Each method does nothing unless said otherwise; a screen
 * overrides the ones it shows.
 */
public abstract class ConnectionListener {

    public final BaseActivity activity;

    public ConnectionListener(BaseActivity activity) {
        this.activity = activity;
    }

    /** Any event; by default the screen's common handling, which passes it on to onNotification. */
    public void onEvent(Event event) {
        activity.handleEvent(event);
    }

    /** A notification from the chat service (a message, an invite, a CTCP, relations). */
    public void onNotification(Event event) {
    }

    public void onConnectionChanged() {
    }

    public void onConnecting() {
    }

    public void onAuthenticating() {
    }

    /** The engine connected, after time milliseconds: the screen shows it. */
    public void onConnected(long time) {
        activity.refreshConnectionUi();
    }

    public void onLogin(boolean status, boolean welcomeMessage, String message) {
    }

    public void onRegisterStatus(boolean registered, boolean isDefault) {
    }

    public void onCallingChanged(boolean calling) {
    }

    public void onPhoneStateCheck() {
    }

    public void onPlayServicesCheck() {
    }

    public void onContactChanged(String nick) {
    }

    public void onFriendChanged(String nick) {
    }

    public void onConversationsChanged() {
    }

    public void onMessageStatusChanged(long messageId, Event.MessageStatus status, boolean isOldEvent) {
    }
}
