/*
 * Shows one class's room chat alone: the channel id comes from EXTRA_CHANNEL, the title is the
 * class's title or the raw id when the contacts manager has no such class, and a RoomChatFragment
 * for that channel is added.
 */
package tv.ip.my.activities;

import android.os.Bundle;

import app.chat.room.RoomChatFragment;
import app.model.ClassItem;
import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/** A class's chat room alone, opened from a classes list of type 2 with EXTRA_CHANNEL. */
public class ChatRoomActivity extends BaseActivity {

    public String channelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);
        channelId = getIntent().getStringExtra("EXTRA_CHANNEL");
        ClassItem item = controller.contactsManager.findClass(channelId);
        setTitle(item == null ? channelId : item.title);
        // Only on first creation, because after re-creation the fragment manager restores the
        // fragment already added and a second add would stack another chat.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.room_chat_container, RoomChatFragment.newInstance(2, channelId)).commit();
        }
    }
}
