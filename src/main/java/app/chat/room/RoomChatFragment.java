/*
 * Chat screen for one room, where the behaviour value picks the backend. Behaviour 1 and 3 work
 * through the app controller or the delegate; behaviour 2 drives a dedicated room session that
 * this fragment logs into, joins and leaves. onCreate reads room and behaviour, resets the
 * channel's daily and weekly counters when their stored timestamps predate the current day or
 * week, registers behaviour-2 rooms in openRooms and calls enterRoom; onResume then joins through
 * showRoom. Each session callback refreshes the room's contacts entry and recomputes input
 * visibility, which enforces the per-room message limit for non-operators. onDestroy releases the
 * session only if this room holds it, then hands it to the last room still open.
 */
package app.chat.room;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.controller.AppController;
import app.chat.client.controller.ChatController;
import app.chat.client.controller.ChatHelper;
import app.controller.ClassRepository;
import app.chat.client.controller.RoomSession;
import app.chat.client.db.ApiHelper;
import app.chat.client.model.ChannelDb;
import app.chat.ChatMessage;
import app.model.ClassItem;
import app.util.ActivityEvent;
import app.util.Logger;
import app.chat.protocol.ChatMode;
import shared.util.text.format.StringUtils;
import tv.ip.aulaam.R;

/**
 * The public fields room and behaviour are filled in before super.onCreate is called, and every
 * action method below branches on behaviour.
 */
public class RoomChatFragment extends ChatPresenter {

    /**
     * Only meaningful for behaviour 2: getRoomId returns it as the room id and banUser targets it.
     * It stays null when neither saved state nor arguments carry it.
     */
    public String room = null;
    public int behaviour;      // 1: main channel, 2: own room server, 3: delegate's room
    public OnCloseListener closeListener = null;

    /**
     * Behaviour is always stored, but the room id only when behaviour is 2 and the id is non-null.
     * For example, newInstance(1, "x") drops "x", since behaviour 1 takes its id from the
     * controller's channelId.
     */
    public static RoomChatFragment newInstance(int behaviour, String roomId) {
        RoomChatFragment fragment = new RoomChatFragment();
        Bundle args = new Bundle();
        args.putInt("behaviour", behaviour);
        if (2 == behaviour && roomId != null) {
            args.putString("room", roomId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnCloseListener {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state wins over the arguments, so a recreated fragment keeps the room it had
        // rather than the one it was first built with.
        if (null != savedInstanceState && savedInstanceState.containsKey("room")) {
            room = savedInstanceState.getString("room", null);
        } else if (getArguments() != null) {
            room = getArguments().getString("room", null);
        }

        // Defaults to 1 when nothing is supplied; the getInt default of 1 also covers a missing
        // key.
        behaviour = 1;
        if (null != savedInstanceState && savedInstanceState.containsKey("behaviour")) {
            behaviour = savedInstanceState.getInt("behaviour", 1);
        } else if (getArguments() != null) {
            behaviour = getArguments().getInt("behaviour", 1);
        }
        // For behaviour 2, this makes onResume call showRoom, so the JOIN is sent again on every
        // resume.
        if (2 == behaviour) {
            joinOnResume = true;
        }

        super.onCreate(savedInstanceState);

        // Computed only after behaviour and room are set, because getRoomId branches on behaviour;
        // for behaviour 3 it asks the delegate.
        roomId = getRoomId();

        if (AppController.debugLogging) {
            StringUtils.appendAndLog(StringUtils.builder("RoomChatFragment: "), roomId, "RoomChatFragment");
        }

        // CHECA ZERAR CONTADOR DE MSG DIARIA e SEMANAL
        ClassRepository contactsManager = appController.contactsManager;
        String channel = roomId;
        // contactsManager is only null-checked here; a null manager aborts onCreate with a
        // NullPointerException.
        Objects.requireNonNull(contactsManager);
        long now = AppController.instance.getTimeSinceSync();
        long startOfDay = AppController.startOfDay(System.currentTimeMillis());
        long lastResetTs = ApiHelper.instance.getLastResetTimestamp(channel);
        if (AppController.debugLogging) {
            StringUtils.appendLongAndLog(new StringBuilder().append("checkResetCount: ").append(channel)
                    .append(" - startTimeOfDa: ").append(startOfDay).append(" - curTime: ").append(now)
                    .append(" - lastResetTs: "), lastResetTs, "ROOMCHATLOG");
        }
        // Daily reset. With startOfDay at today's midnight, a lastResetTs from 23:00 yesterday is
        // at or before it, so the count resets and now is stored. A later onCreate the same day
        // sees lastResetTs past midnight and skips. Note that now comes from the synced clock,
        // while startOfDay comes from System.currentTimeMillis.
        if (now > startOfDay && lastResetTs <= startOfDay) {
            if (AppController.debugLogging) {
                Log.e("ROOMCHATLOG", "checkResetCount: RESET MSG COUNT");
            }
            ApiHelper.instance.resetMessageCount(channel);
            ApiHelper.instance.setLastResetTimestamp(channel, now);
        }

        long currentTimeMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        // Truncates to 00:00:00.000 of today before the weekday is moved.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        // The week start is the day after the calendar's first day of week. With SUNDAY (1) as the
        // first day, DAY_OF_WEEK becomes MONDAY (2), so the value is this week's Monday at 00:00.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek() + 1);
        long startOfWeek = calendar.getTimeInMillis();

        // Reads last_tx_ts for the channel while locked on the helper. A null channel, no matching
        // row or any exception all yield 0, so the weekly check below resets whenever now is past
        // startOfWeek.
        SQLiteOpenHelper dbHelper = ApiHelper.instance;
        long lastResetTxTs;
        synchronized (dbHelper) {
            if (channel != null) {
                String query = String.format("SELECT %s FROM %s WHERE %s = ?", "last_tx_ts", "my_channel",
                        "channel");
                SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
                Cursor cursor = null;
                try {
                    cursor = readableDatabase.rawQuery(query, new String[]{channel});
                    if (cursor != null) {
                        cursor.moveToFirst();
                    }
                    // moveToFirst runs first; the column is read only when at least one row came
                    // back.
                    if (cursor != null && cursor.getCount() > 0) {
                        lastResetTxTs = cursor.getLong(cursor.getColumnIndex("last_tx_ts"));
                    } else {
                        lastResetTxTs = 0L;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    lastResetTxTs = 0L;
                } finally {
                    // The cursor is closed in finally, so a failed read does not leak it.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                lastResetTxTs = 0L;
            }
        }
        if (AppController.debugLogging) {
            StringUtils.appendLongAndLog(new StringBuilder().append("checkResetCount: ").append(channel)
                    .append(" - startTimeOfWeek: ").append(startOfWeek).append(" - curTime: ").append(now)
                    .append(" - lastResetTxTs: "), lastResetTxTs, "ROOMCHATLOG");
        }
        // Weekly reset, same pattern as the daily one. For example, a stored value of 0 is at or
        // before any week start, so the tx count resets and now becomes the new last_tx_ts.
        if (now > startOfWeek && lastResetTxTs <= startOfWeek) {
            if (AppController.debugLogging) {
                Log.e("ROOMCHATLOG", "checkResetCount: RESET TX");
            }
            ApiHelper.instance.resetTxCount(channel);
            ApiHelper database = ApiHelper.instance;
            synchronized (database) {
                // This is an upsert: it updates the existing my_channel row, or inserts one that
                // carries the channel. For a null or empty channel nothing is stored, so the reset
                // repeats on the next onCreate.
                if (channel != null && !channel.isEmpty()) {
                    boolean exists = database.hasChannel(channel);
                    SQLiteDatabase writableDatabase = database.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("last_tx_ts", Long.valueOf(now));
                    if (exists) {
                        writableDatabase.update("my_channel", values, "channel=?", new String[]{channel});
                    } else {
                        values.put("channel", channel);
                        writableDatabase.insert("my_channel", null, values);
                    }
                }
            }
        }

        // openRooms keeps opening order. onDestroy of another room picks the last entry to take
        // the session back, so registration happens before enterRoom.
        if (2 == behaviour) {
            appController.getServiceHelper().openRooms.add(this);
        }
        // Does nothing for behaviour 1 or 3.
        enterRoom();
    }

    /**
     * Enters the room (behaviour 2): the room link logs in to the room's server afresh and this chat
     * hears the room; the JOIN follows (showRoom).
     */
    public void enterRoom() {
        if (2 == behaviour) {
            ChatController serviceHelper = appController.getServiceHelper();
            String channelName = roomId;
            // The controller's channel is set to this room first. showRoom and onDestroy compare
            // against it to tell whether this room owns the session.
            serviceHelper.channel = channelName;
            serviceHelper.currentRoom = serviceHelper.roomRegistry.findClass(channelName);
            String address = serviceHelper.roomRegistry.getServerAddress(serviceHelper.channel);
            Logger.info("ChatRoomController", "enterRoomServer: " + channelName + " - " + address);
            // An empty address skips the connect, but the listener and refreshState below still
            // run.
            if (!address.isEmpty()) {
                // address is "host:port"
                String[] parts = address.split(":");
                String host = parts[0];
                // Requires a colon followed by a decimal port. Otherwise the split index or
                // parseInt throws out of enterRoom.
                int port = Integer.parseInt(parts[1]);
                RoomSession session = serviceHelper.session;
                String nick = AppController.instance.localChannelName();
                String user = AppController.instance.getChatUser();
                String password = AppController.instance.getChatPassword();
                Objects.requireNonNull(session);
                Locale locale = Locale.ENGLISH;
                Object[] versionArgs = new Object[4];
                versionArgs[0] = "classchat";
                versionArgs[1] = "0.19.22";
                versionArgs[2] = 530;
                String model = Build.MODEL;
                versionArgs[3] = model == null ? "" : model;
                // Locale.ENGLISH keeps %d in ASCII digits. The result is "classchat 0.19.22-530 "
                // followed by the device model, or an empty model when Build.MODEL is null.
                String clientVersion = String.format(locale, "%s %s-%d %s", versionArgs);
                session.client.connect(host, port, nick, user, password, ChatHelper.chatAppId,
                        ChatHelper.chatAppKey, 4, false, false, clientVersion, false, false);
            }
            // Only one room listener exists, so the room that entered most recently receives
            // session events.
            appController.getServiceHelper().roomListener = this;
            refreshState(false);
        }
    }

    /**
     * The room on screen holds the room link (behaviour 2): entered again when the link is on another
     * room, then joined.
     */
    public void showRoom() {
        if (2 == behaviour) {
            // Re-enters only when the session is on a different room, compared ignoring case. The
            // join request is then sent every time, even when the room already holds the session.
            if (!roomId.equalsIgnoreCase(appController.getServiceHelper().channel)) {
                enterRoom();
            }
            appController.getServiceHelper().session.client.requestJoinChannel(roomId);
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        boolean locked;
        try {
            // Any failure reading the lock state counts as locked, so the parent is told the room
            // is visible only when it is known to be unlocked.
            locked = appController.contactsManager.locked;
        } catch (Exception ex) {
            locked = true;
        }
        super.onVisibilityChanged(isVisible && !locked);
    }

    @Override
    public void onDestroy() {
        // The parent is torn down first; the behaviour-2 cleanup below runs after it.
        super.onDestroy();
        if (AppController.debugLogging) {
            Log.d("RoomChatFragment", "onDestroy");
        }

        if (2 == behaviour) {
            ChatController serviceHelper = appController.getServiceHelper();
            String channel = roomId;
            Objects.requireNonNull(serviceHelper);
            if (AppController.debugLogging) {
                StringUtils.concatAndLog("exitRoom: ", channel, "ChatRoomController");
            }
            // Removed before the handoff below, so this room cannot pick itself.
            serviceHelper.openRooms.remove(this);
            // If another room holds the session, the session is left intact and only this room's
            // registration is dropped.
            if (channel.equalsIgnoreCase(serviceHelper.channel)) {
                // Leave is requested before the disconnect; then the local channel data is cleared
                // and the session is marked not connected.
                serviceHelper.session.client.connection.api.requestLeaveChannel();
                RoomSession session = serviceHelper.session;
                session.client.disconnect();
                session.channelDb.clear();
                session.connected = false;
                // The room's playlist goes with it
                appController.mediaPlayer.updatePlaylist(null);
                // The room opened before this one, still open, takes the link again
                if (!serviceHelper.openRooms.isEmpty()) {
                    // The last entry is the most recently opened room still open. Its showRoom
                    // sees that the session's channel differs, enters that room's server and joins
                    // it.
                    serviceHelper.openRooms.get(serviceHelper.openRooms.size() - 1).showRoom();
                }
            }
        }
    }

    @Override
    public void onMessageReceived(String sender, boolean isComposing) {
        super.onMessageReceived(sender, isComposing);
        // Every session callback below follows this pattern: after the parent handles the event,
        // the room's contacts entry is refreshed and updateInputVisibility(true) re-checks the
        // message-limit lock.
        appController.contactsManager.updateRoom(roomId);
        updateInputVisibility(true);
    }

    @Override
    public void onUserRemoved(String userId) {
        super.onUserRemoved(userId);
        appController.contactsManager.updateRoom(roomId);
        updateInputVisibility(true);
    }

    @Override
    public void onUserAdded(String userId) {
        super.onUserAdded(userId);
        appController.contactsManager.updateRoom(roomId);
        updateInputVisibility(true);
    }

    @Override
    public void onUserUpdated(String userIdNew, String userIdOld) {
        super.onUserUpdated(userIdNew, userIdOld);
        appController.contactsManager.updateRoom(roomId);
        updateInputVisibility(true);
    }

    @Override
    public void onMessageCreated(ChatMessage message) {
        // Outgoing messages are stamped with the local channel name as sender and with fixed type
        // and kind values.
        message.sender = appController.localChannelName();
        message.type = 1;
        // timestamp and sentAt share one synced clock value.
        message.timestamp = message.sentAt = AppController.instance.getTimeSinceSync();
        message.kind = 2;
        // The message is added to the local list before sending, so it appears whatever the send
        // outcome.
        addMessage(message);

        // Behaviour 1 and 3 send through the controller, and 2 queues on the service helper. Any
        // other value only shows the message locally.
        if (1 == behaviour || 3 == behaviour) {
            appController.sendMessage(message, false);
        } else if (2 == behaviour) {
            appController.getServiceHelper().queueMessage(message, false);
        }
    }

    @Override
    public boolean onRefresh() {
        // The parent's result is returned unchanged, even when closeRoom runs below.
        boolean shown = super.onRefresh();
        appController.contactsManager.updateRoom(roomId);
        updateInputVisibility(true);

        ClassItem channel = appController.contactsManager.findClass(roomId);
        // Called when the user was kicked: a user who is not an operator (or whose class is no
        // longer listed) has the room closed.
        if (null == channel || !channel.isOperator) {
            closeRoom();
        }

        return shown;
    }

    @Override
    public void onStateChanged(String channel, String talkStatus, String videoStatus, String screenStatus) {
        super.onStateChanged(channel, talkStatus, videoStatus, screenStatus);
        appController.contactsManager.updateRoom(roomId);
        updateInputVisibility(true);
    }

    @Override
    public void onEventReceived(String eventMsg, String role) {
        super.onEventReceived(eventMsg, role);
        appController.contactsManager.updateRoom(roomId);
        updateInputVisibility(true);
    }

    @Override
    public void refreshButtons() {
        super.refreshButtons();

        // An empty message list or an unknown class leaves the buttons as the parent set them.
        if (messages.size() == 0) return;

        ClassItem channel = appController.contactsManager.findClass(roomId);
        if (null == channel) return;

        // Admin controls start hidden and are shown only for operators outside behaviour 3.
        adminButton.setVisibility(View.GONE);
        moderatorBar.setVisibility(View.GONE);
        if (channel.isOperator && (3 != behaviour)) {
            adminButton.setVisibility(View.VISIBLE);
            moderatorBar.setVisibility(View.VISIBLE);
        }

        // With several messages, the moderator bar and the per-message actions are hidden,
        // including a moderator bar just shown above.
        if (messages.size() > 1) {
            boolean pending = true;
            boolean unread = true;

            replyButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            moderatorBar.setVisibility(View.GONE);
            pinButton.setVisibility(View.GONE);

            // pending stays true only if every status is 0 or 8; unread stays true only if every
            // message's isRead() returns true. For example, statuses {0, 8} show Delete, but {0,
            // 3} do not.
            for (ChatMessage message : messages) {
                if (message.status != 0 && message.status != 8) {
                    pending = false;
                }
                if (!message.isRead()) {
                    unread = false;
                }
            }
            if (pending) {
                deleteButton.setVisibility(View.VISIBLE);
            }
            // The admin button appears when all messages pass isRead() or the user is an operator,
            // outside behaviour 3.
            if (unread || channel.isOperator) {
                if (3 != behaviour) {
                    adminButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // With exactly one message, status defaults to 0 when the first entry is null.
            int status = 0;
            replyButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            pinButton.setVisibility(View.GONE);
            if (null != messages.get(0)) {
                status = messages.get(0).status;
            }
            if (messages.get(0).isRead() || channel.isOperator) {
                if (3 != behaviour) {
                    adminButton.setVisibility(View.VISIBLE);
                }
            }
            // Unlike the multi-message branch, Delete here depends on the ordinal of the kind
            // mapped from the status, not on the raw status.
            int ordinal = ActivityEvent.Kind.fromStatus(status).ordinal();
            if (ordinal == 0 || ordinal == 8) {
                deleteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void banUser(String nick) {
        // Behaviour 1 hands the nick to sendMessageBroadcast; behaviour 3 does nothing.
        if (1 == behaviour) {
            appController.sendMessageBroadcast(nick);
        } else if (2 == behaviour) {
            RoomSession session = appController.getServiceHelper().session;
            String channelId = room;
            Objects.requireNonNull(session);
            // The ban mask matches the formatted nick from any user and host; for example, nick
            // "ana" becomes "ana!*@*" after formatNick.
            String mask = ChatHelper.formatNick(nick) + "!*@*";
            session.client.connection.setChannelMode("+b", channelId, mask);
        }
    }

    @Override
    public void removeMessage(long messageId) {
        // Behaviour 1 and 3 go through the controller with channelKey; behaviour 2 goes through
        // the service helper.
        if (1 == behaviour || 3 == behaviour) {
            appController.removeChannelMessage(roomId, messageId, channelKey);
        } else if (2 == behaviour) {
            appController.getServiceHelper().removeMessage(messageId);
        }
    }

    @Override
    public void setMuted(String nick, String userId, boolean mutedNew) {
        if (1 == behaviour) {
            appController.setChatMuted(nick, userId, mutedNew);
        } else if (2 == behaviour) {
            RoomSession session = appController.getServiceHelper().session;
            Objects.requireNonNull(session);
            // For behaviour 2, an empty nick sends nothing; behaviour 3 never mutes.
            if (!nick.isEmpty()) {
                session.client.connection.api.requestChannelSetChatMuteUsers(nick, userId, mutedNew);
            }
        }
    }

    @Override
    public void deleteMessages(List<Long> messageIdList) {
        if (1 == behaviour) {
            super.deleteMessages(messageIdList);
        } else if (2 == behaviour) {
            ChatController serviceHelper = appController.getServiceHelper();
            Objects.requireNonNull(serviceHelper);
            StringBuilder messageList = new StringBuilder();
            // Negative ids are skipped. For example, [5, -1, 7] becomes "5 7 ", which is trimmed
            // and sent as "DELMESSAGES #<channel> 5 7". If the list is empty or all ids are
            // negative, nothing is sent.
            for (long messageId : messageIdList) {
                if (messageId >= 0) {
                    messageList.append(String.valueOf(messageId)).append(" ");
                }
            }
            if (!messageList.toString().isEmpty()) {
                // The target is the room that currently holds the session, not necessarily this
                // fragment's roomId.
                String channelId = serviceHelper.channel;
                String message = String.format("%s #%s %s", "DELMESSAGES", channelId, messageList.toString().trim());
                String selfId = AppController.instance.config.userLogin;
                RoomSession session = serviceHelper.session;
                session.client.connection.sendMessage(message, selfId, ChatMode.CHAT_MSG_MODE_PRIVMSG);
            }
        }
    }

    @Override
    public void updateInputVisibility(boolean refreshMessageCount) {
        // The default text is the admin lock; it is replaced by the message-count text when the
        // limit is reached.
        String lockMessage = getString(R.string.chat_locked_by_admin);
        // Does nothing before the view exists; any exception inside is printed and swallowed.
        if (inputLayout != null) {
            try {
                boolean visible = refreshMessageCount;
                if (messageCountLayout != null) {
                    messageCountLayout.setVisibility(View.GONE);
                }

                Logger.info("RoomChatFragment", "setChatInputVisibility: " + roomId);
                ClassItem channel = appController.contactsManager.findClass(roomId);
                if (null == channel) {
                    Logger.info("RoomChatFragment", "setChatInputVisibility: class == null");
                } else {
                    Logger.info("RoomChatFragment", "setChatInputVisibility: isOp: " + String.valueOf(channel.isOperator));
                }
                if ((channel != null) && channel.isOperator) {
                    // ADMINS JAMAIS BLOQUEADOS
                    super.updateInputVisibility(refreshMessageCount);
                    return;
                }
                // A negative limit means no limit, so the parent decides. Zero makes the parent
                // lock the input. A positive limit is enforced here against the room's sent count.
                int messageLimit = appController.contactsManager.messageLimit;
                if (messageLimit < 0) {
                    super.updateInputVisibility(refreshMessageCount);
                    return;
                } else if (0 == messageLimit) {
                    super.updateInputVisibility(false);
                    return;
                } else {
                    int sent = appController.contactsManager.getSentCount(roomId);
                    // For example, with limit 5: sent 4 shows "Enviar mensagem (5/5)", while sent
                    // 5 locks the input with the count message. Passing false locks it with the
                    // admin message.
                    if (visible && sent >= messageLimit) {
                        visible = false;
                        lockMessage = getString(R.string.chat_locked_by_message_count);
                    }
                    // Even when sending is allowed, the input stays hidden behind the count
                    // button; tapping that button (set up in onCreateView) reveals the input.
                    if (visible) {
                        inputLayout.setVisibility(View.GONE);
                        lockedLayout.setVisibility(View.GONE);
                        messageCountLayout.setVisibility(View.VISIBLE);
                        sendButton.setText("Enviar mensagem (" + (sent + 1) + "/" + messageLimit + ")");
                    } else {
                        inputLayout.setVisibility(View.GONE);
                        messageCountLayout.setVisibility(View.GONE);
                        lockedLayout.setVisibility(View.VISIBLE);
                        lockedTextView.setText(lockMessage);
                    }
                    // RESET KEYBOARD
                    inputShown = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public String getRoomId() {
        // Behaviour 2 uses the stored room, which may be null; 3 asks the delegate; anything else
        // uses the controller's channelId.
        if (2 == behaviour) {
            return room;
        } else if (3 == behaviour) {
            return delegate.getRoomName();
        }
        return appController.channelId;
    }

    @Override
    public ChannelDb getChannelDb() {
        if (2 == behaviour) {
            return appController.getServiceHelper().session.channelDb;
        } else if (3 == behaviour) {
            // Behaviour 3 gets a fresh temporary, hidden ChannelDb on each call, so nothing is
            // shared between calls.
            ChannelDb channelDb = new ChannelDb();
            channelDb.temporary = true;
            channelDb.hidden = true;
            return channelDb;
        }
        return appController.channelDb;
    }

    @Override
    public void kickUser(String nick, String channel) {
        // Behaviour 1 kicks through the delegate and 2 through the session; 3 does nothing.
        if (1 == behaviour) {
            delegate.kickFromRoom(nick, channel);
        } else if (2 == behaviour) {
            appController.getServiceHelper().session.client.connection.api.requestKick(nick, channel);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Tapping the count button swaps in the input and sets inputShown; the next
        // updateInputVisibility sets it back to false.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageCountLayout.setVisibility(View.GONE);
                lockedLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                inputShown = true;
            }
        });

        // The delegate sets up its view only after the parent has built the view.
        delegate.setupView();

        return view;
    }

    @Override
    public void close() {
        // Only behaviour 2 closes through the listener, and the listener is cast to
        // ClassesListFragment, so any other listener type throws ClassCastException.
        if (2 == behaviour && null != closeListener) {
            ClassesListFragment classesListFragment = (ClassesListFragment) closeListener;
            classesListFragment.closeChatRoom();
        }
    }

    @Override
    public void onResume() {
        // The parent's onResume runs only for behaviour 1, 2 or 3.
        if ((1 == behaviour) || (3 == behaviour) || (2 == behaviour)) {
            super.onResume();
        }
        // Re-sends the join for behaviour 2 each time the fragment resumes.
        if (joinOnResume) {
            showRoom();
        }
    }
}
