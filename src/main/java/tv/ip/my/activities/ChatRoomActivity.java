package tv.ip.my.activities;

/**
 * A class's chat room, opened from the classes tab (type 2) with EXTRA_CHANNEL. For now it shows
 * the class's title, as the class screen does; the classes issue completes it (the room chat).
 */
public class ChatRoomActivity extends ClassesActivity {
}
