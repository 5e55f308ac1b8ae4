package app.chat.room;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * The room chat embedded in the classes list (type 3), as ClassesListFragment names it. The
 * classes issue joins it with RoomChatFragment, which has these members.
 */
public class ChatRoomFragment extends Fragment {

    /** Told when the room is closed. */
    public interface OnCloseListener {
    }

    public OnCloseListener closeListener = null;

    public static ChatRoomFragment newInstance(int behaviour, String roomId) {
        ChatRoomFragment fragment = new ChatRoomFragment();
        Bundle args = new Bundle();
        args.putInt("behaviour", behaviour);
        if (2 == behaviour && roomId != null) {
            args.putString("room", roomId);
        }
        fragment.setArguments(args);
        return fragment;
    }
}
