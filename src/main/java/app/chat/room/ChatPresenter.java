package app.chat.room;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.chat.ChatMessage;
import app.chat.client.model.ChannelDb;
import app.controller.AppController;
import app.model.ChatListView;
import app.util.ActivityEvent;
import tv.ip.aulaam.R;

/**
 * A room's chat (the chat fragment of the class and channel screens): the room's messages as
 * getChannelDb() keeps them, the input (or, when locked, why), and selection of messages with
 * the actions on them: delete (deleteMessages), remove from this view (removeMessage), and for
 * operators ban (banUser), mute (setMuted) and kick (kickUser) their senders. The subclass
 * decides where each action goes; the room's events come in through the on* methods.
 */
public abstract class ChatPresenter extends Fragment implements ChatListView {

    /** The screen holding the chat: its room, kicks in its room, and its views around the chat. */
    public interface Delegate {
        default String getRoomName() {
            return null;
        }

        default void kickFromRoom(String nick, String channel) {
        }

        default void setupView() {
        }
    }

    private static long localIds;

    public final AppController appController = AppController.instance;
    /** The host, when it is a Delegate; else one that does nothing. */
    public Delegate delegate = new Delegate() {
    };
    public String roomId;
    /** The channel's key, for channels that have one. */
    public String channelKey;
    /** The room (on the room server) takes the room link and is joined whenever the chat is resumed. */
    public boolean joinOnResume;
    /** The list follows new messages. */
    public boolean autoScroll = true;
    /** The host's top view is hidden (the chat has the screen). */
    public boolean topViewHidden;
    /** The input is revealed (for a room with a message limit, after its send button). */
    public boolean inputShown;
    /** The selected messages. */
    public final List<ChatMessage> messages = new ArrayList<>();

    public ListView listView;
    public EditText inputText;
    public View inputLayout, messageCountLayout, lockedLayout, selectionBar, moderatorBar;
    public View adminButton, deleteButton, removeButton, replyButton, forwardButton, copyButton, pinButton;
    public TextView lockedTextView, sendButton;
    final MessageAdapter adapter = new MessageAdapter();

    public abstract String getRoomId();

    /** Where the room's messages and members are kept. */
    public abstract ChannelDb getChannelDb();

    /** A new message the user wrote: show it and send it. */
    public abstract void onMessageCreated(ChatMessage message);

    /** Bans the user with this nick from the room. */
    public abstract void banUser(String nick);

    /** The message is gone: drop it here. */
    public abstract void removeMessage(long messageId);

    public abstract void setMuted(String nick, String userId, boolean muted);

    public abstract void kickUser(String nick, String channel);

    /** The room is closed for the user: the host takes the chat away. */
    public abstract void close();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Delegate) {
            delegate = (Delegate) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_chat, container, false);
        listView = view.findViewById(R.id.chat_list);
        inputText = view.findViewById(R.id.chat_input);
        inputLayout = view.findViewById(R.id.chat_input_layout);
        messageCountLayout = view.findViewById(R.id.chat_count_layout);
        sendButton = view.findViewById(R.id.btn_chat_count_send);
        lockedLayout = view.findViewById(R.id.chat_locked_layout);
        lockedTextView = view.findViewById(R.id.chat_locked_text);
        selectionBar = view.findViewById(R.id.chat_selection_bar);
        moderatorBar = view.findViewById(R.id.chat_moderator_bar);
        adminButton = view.findViewById(R.id.btn_chat_admin);
        deleteButton = view.findViewById(R.id.btn_chat_delete);
        removeButton = view.findViewById(R.id.btn_chat_remove);
        replyButton = view.findViewById(R.id.btn_chat_reply);
        forwardButton = view.findViewById(R.id.btn_chat_forward);
        copyButton = view.findViewById(R.id.btn_chat_copy);
        pinButton = view.findViewById(R.id.btn_chat_pin);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                if (!messages.isEmpty()) {
                    toggle(adapter.getItem(position));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                toggle(adapter.getItem(position));
                return true;
            }
        });
        view.findViewById(R.id.btn_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputText.getText().toString().trim();
                if (text.isEmpty()) {
                    return;
                }
                ChatMessage message = new ChatMessage();
                message.chatId = roomId;
                message.text = text;
                inputText.setText("");
                onMessageCreated(message);
                updateInputVisibility(true);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Long> ids = new ArrayList<>();
                for (ChatMessage message : messages) {
                    ids.add(message.id);
                }
                deleteMessages(ids);
                setSelectionMode(false);
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ChatMessage message : messages) {
                    removeMessage(message.id);
                }
                setSelectionMode(false);
            }
        });
        adminButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModeration();
            }
        });
        refreshState(true);
        updateInputVisibility(true);
        return view;
    }

    /** Ban, mute or kick the senders of the selected messages (an operator's choice). */
    void showModeration() {
        final Set<String> senders = new LinkedHashSet<>();
        for (ChatMessage message : messages) {
            if (message.sender != null) {
                senders.add(message.sender);
            }
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(android.text.TextUtils.join(", ", senders))
                .setItems(R.array.room_moderation_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (String nick : senders) {
                            if (which == 0) {
                                banUser(nick);
                            } else if (which == 3) {
                                kickUser(nick, roomId);
                            } else {
                                setMuted(nick, nick, which == 1);
                            }
                        }
                        setSelectionMode(false);
                    }
                })
                .show();
    }

    void toggle(ChatMessage message) {
        if (!messages.remove(message)) {
            messages.add(message);
        }
        refreshButtons();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appController.getServiceHelper().roomListener == this) {
            appController.getServiceHelper().roomListener = null;
        }
    }

    /** Shows the message (one without the room server's id gets an id of its own, below 0) and sends nothing. */
    public void addMessage(ChatMessage message) {
        if (message.id <= 0) {
            message.id = --localIds;
        }
        getChannelDb().messages.add(message);
        refreshState(true);
    }

    /** Drops the messages from this view. */
    public void deleteMessages(List<Long> ids) {
        for (long id : ids) {
            getChannelDb().remove(id);
        }
        refreshState(false);
    }

    /** Shows the room's messages as they are now, and the actions that fit the selection. */
    public void refreshState(boolean scroll) {
        if (listView == null) {
            return;
        }
        messages.retainAll(getChannelDb().messages);
        adapter.notifyDataSetChanged();
        refreshButtons();
        if (scroll && autoScroll) {
            listView.setSelection(adapter.getCount() - 1);
        }
    }

    /** The selection's bar shows while messages are selected; the subclass picks its actions. */
    public void refreshButtons() {
        if (selectionBar != null) {
            selectionBar.setVisibility(messages.isEmpty() ? View.GONE : View.VISIBLE);
            if (messages.size() == 1) {
                ((TextView) moderatorBar).setText(getString(R.string.room_selected_from, messages.get(0).sender));
            }
        }
    }

    /** The input, or the locked notice when it may not be used. */
    public void updateInputVisibility(boolean visible) {
        if (inputLayout == null) {
            return;
        }
        messageCountLayout.setVisibility(View.GONE);
        inputLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        lockedLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (!visible) {
            lockedTextView.setText(R.string.chat_locked_by_admin);
        }
    }

    public void onMessageReceived(String sender, boolean isComposing) {
        refreshState(true);
    }

    public void onUserAdded(String nick) {
        refreshState(false);
    }

    public void onUserRemoved(String nick) {
        refreshState(false);
    }

    public void onUserUpdated(String nickNew, String nickOld) {
        refreshState(false);
    }

    /** A member's call state changed (talkStatus "muted" or "talking"). */
    public void onStateChanged(String nick, String talkStatus, String videoStatus, String screenStatus) {
        refreshState(false);
    }

    /** Something happened in the room (a kick, a ban, a refusal): its notice, if any, is shown. */
    public void onEventReceived(String eventMsg, String by) {
        if (eventMsg != null) {
            ChatMessage notice = new ChatMessage();
            notice.type = ActivityEvent.Kind.NOTICE.code;
            notice.text = eventMsg;
            notice.local = true;
            addMessage(notice);
        } else {
            refreshState(false);
        }
    }

    /** The user was put out of the room; returns whether the chat is on screen. */
    public boolean onRefresh() {
        refreshState(false);
        return isResumed();
    }

    /** The room is closed: nothing more is sent, and the host is told. */
    public void closeRoom() {
        setInputEnabled(false);
        close();
    }

    public void onVisibilityChanged(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        if (getView() != null) {
            getView().setVisibility(visibility);
        }
    }

    public void setInputEnabled(boolean enabled) {
        if (inputText != null) {
            inputText.setEnabled(enabled);
        }
    }

    public void setSelectionMode(boolean selecting) {
        if (!selecting) {
            messages.clear();
            refreshState(false);
        }
    }

    /** Clears what was typed and the selection. */
    public void resetChat() {
        if (inputText != null) {
            inputText.setText("");
        }
        setSelectionMode(false);
    }

    public void hideKeyboard() {
        if (inputText != null) {
            InputMethodManager manager = (InputMethodManager) inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        }
    }

    /** The room's messages: sender and text, notices in italics, selected rows marked. */
    class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getChannelDb().messages.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            return getChannelDb().messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.room_chat_row, parent, false);
            }
            ChatMessage message = getItem(position);
            TextView sender = row.findViewById(R.id.chat_row_sender);
            TextView text = row.findViewById(R.id.chat_row_text);
            sender.setVisibility(message.local ? View.GONE : View.VISIBLE);
            sender.setText(message.sender);
            text.setText(message.text);
            text.setTypeface(null, message.local ? Typeface.ITALIC : Typeface.NORMAL);
            row.setActivated(messages.contains(message));
            return row;
        }
    }
}
