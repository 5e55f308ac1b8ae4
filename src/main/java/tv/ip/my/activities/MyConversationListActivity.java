/*
 * Hosts a ConversationListFragment as the whole content of a BaseActivity and forwards the
 * connection's chat events to it. Chat notifications and message-status changes go to the
 * fragment's own handlers, while CTCP notifications and contact changes only make it refresh its
 * list.
 */
package tv.ip.my.activities;

import android.os.Bundle;

import app.chat.room.ConversationListFragment;
import platform.client.common.activities.BaseActivity;
import platform.client.common.control.ConnectionListener;
import platform.client.common.util.Event;
import tv.ip.aulaam.R;

/** The conversation list on a screen of its own (opened from the video and classes screens), kept up to date by the chat's events. */
public class MyConversationListActivity extends BaseActivity {

    public ConversationListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.conversations);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        fragment = new ConversationListFragment();
        // commitNow attaches the fragment synchronously, so it is in place when onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
    }

    @Override
    public ConnectionListener createConnectionListener() {
        return new ConnectionListener(this) {
            @Override
            public void onNotification(Event event) {
                // Event types other than these two are ignored here.
                if (event.type == Event.Type.NOTIFICATION_CHAT) {
                    fragment.onChatNotification(event);
                } else if (event.type == Event.Type.NOTIFICATION_CTCP) {
                    fragment.refreshList();
                }
            }

            @Override
            public void onMessageStatusChanged(long messageId, Event.MessageStatus status, boolean isOldEvent) {
                // The fragment takes the status as its ordinal number, not as the enum.
                fragment.onMessageStatusChanged(messageId, status.ordinal(), isOldEvent);
            }

            @Override
            public void onContactChanged(String nick) {
                // Any contact change reloads the whole list rather than one row.
                fragment.refreshList();
            }
        };
    }
}
