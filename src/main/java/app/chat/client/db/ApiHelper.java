package app.chat.client.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import app.chat.client.model.Conversation;
import app.chat.client.model.Group;
import app.model.FavoriteInfo;

/**
 * The app's local store: the SQLite database (conversations, users, groups, channels) and the
 * preference store that every screen reads and writes its settings through.
 * Preference values are kept as text, so a key can be read back through any of the typed getters.
 */
public class ApiHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "aulaam.db";
    public static final int DATABASE_VERSION = 1;
    static final String PREFERENCES_NAME = "aulaam_settings";

    /** my_private_message.direction of a received message; the unread badge counts these. */
    static final int DIRECTION_INCOMING = 2;
    static final int DIRECTION_OUTGOING = 1;

    public static ApiHelper instance;
    /** The preference store as an object (ApiHelper.chatSettings, ApiHelper.storage). */
    public static final ChatSettings chatSettings = ChatSettings.instance;
    public static final ChatSettings storage = ChatSettings.instance;

    private final Context context;
    private final SharedPreferences preferences;

    private ApiHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Opens the store for this application, unless it is already open for it. */
    public static void init(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new ApiHelper(application);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE my_private_message (id INTEGER PRIMARY KEY AUTOINCREMENT, target_user TEXT,"
                + " sender TEXT, message TEXT, media_type INTEGER DEFAULT 0, status INTEGER DEFAULT 0,"
                + " direction INTEGER DEFAULT 0, notice INTEGER DEFAULT 0, is_group INTEGER DEFAULT 0,"
                + " timestamp INTEGER DEFAULT 0, file_path TEXT, remote_id INTEGER DEFAULT 0, file_id TEXT, file_url TEXT,"
                + " name TEXT, size INTEGER DEFAULT 0, duration INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE my_user (nick TEXT PRIMARY KEY NOT NULL, name TEXT, follower INTEGER DEFAULT 0,"
                + " following INTEGER DEFAULT 0, chatting INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0,"
                + " user_flags INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE my_groups (id TEXT PRIMARY KEY NOT NULL, name TEXT, is_admin INTEGER DEFAULT 0,"
                + " has_left INTEGER DEFAULT 0, is_fixed INTEGER DEFAULT 0, is_broadcast INTEGER DEFAULT 0,"
                + " muted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE my_group_member (group_id TEXT NOT NULL, nick TEXT NOT NULL, PRIMARY KEY (group_id, nick))");
        db.execSQL("CREATE TABLE my_channel (channel TEXT PRIMARY KEY NOT NULL, last_tx_ts INTEGER DEFAULT 0,"
                + " last_reset_ts INTEGER DEFAULT 0, msg_count INTEGER DEFAULT 0, tx_count INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE my_subscription (channel TEXT PRIMARY KEY NOT NULL, topic TEXT)");
        db.execSQL("CREATE TABLE my_match (id TEXT PRIMARY KEY NOT NULL, state INTEGER DEFAULT 0, data TEXT)");
        db.execSQL("CREATE TABLE my_media (path TEXT PRIMARY KEY NOT NULL)");
        db.execSQL("CREATE TABLE my_invite (id TEXT PRIMARY KEY NOT NULL, is_read INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- conversations, users and groups

    /** Users being chatted with and the stored groups, each with its last message, newest first. */
    public List<Conversation> getConversations() {
        String sql = "SELECT c.name, c.title, c.is_group, c.is_broadcast, c.muted, c.user_flags, m.id, m.message,"
                + " m.media_type, m.status, m.direction, m.timestamp, COALESCE(NULLIF(s.name, ''), m.sender) AS sender_name"
                + " FROM (SELECT nick AS name, name AS title, 0 AS is_group, 0 AS is_broadcast, 0 AS muted, user_flags"
                + " FROM my_user WHERE chatting = 1"
                + " UNION ALL SELECT id, name, 1, is_broadcast, muted, 0 FROM my_groups) c"
                + " LEFT JOIN my_private_message m ON m.id = (SELECT id FROM my_private_message"
                + " WHERE target_user = c.name ORDER BY timestamp DESC, id DESC LIMIT 1)"
                + " LEFT JOIN my_user s ON s.nick = m.sender"
                + " ORDER BY m.timestamp DESC";
        List<Conversation> list = new ArrayList<Conversation>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                Conversation c = new Conversation();
                c.name = cursor.getString(0);
                c.displayName = cursor.getString(1);
                c.isGroup = cursor.getInt(2) == 1;
                c.isBroadcast = cursor.getInt(3) == 1;
                c.isMuted = cursor.getInt(4) == 1;
                c.userFlags = cursor.getInt(5);
                c.lastMessageId = cursor.getLong(6);
                c.lastMessage = cursor.getString(7);
                c.messageType = cursor.getInt(8);
                c.messageStatus = cursor.getInt(9);
                c.isOutgoing = cursor.getInt(10) == DIRECTION_OUTGOING;
                c.timestamp = cursor.getLong(11);
                c.senderName = cursor.getString(12);
                list.add(c);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Received messages of this conversation not yet read (status below 5), notices (type 9) aside. */
    public int getUnreadCount(String name) {
        return (int) longForQuery("SELECT COUNT(*) FROM my_private_message WHERE target_user = ? AND status < 5"
                + " AND media_type <> 9 AND direction = ?", name, DIRECTION_INCOMING);
    }

    public void setChatting(String nick, boolean chatting) {
        if (chatting) {
            // a user chatted with for the first time gets a row, so that the conversation is listed
            getWritableDatabase().execSQL("INSERT OR IGNORE INTO my_user (nick) VALUES (?)", new Object[]{nick});
        }
        getWritableDatabase().execSQL("UPDATE my_user SET chatting = ? WHERE nick = ?", new Object[]{chatting ? 1 : 0, nick});
    }

    /** The group with this id, or null. */
    public Group getGroup(String id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, is_admin, has_left FROM my_groups WHERE id = ?", new String[]{id});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Group group = new Group();
            group.id = cursor.getString(0);
            group.isAdmin = cursor.getInt(1) == 1;
            group.hasLeft = cursor.getInt(2) == 1;
            return group;
        } finally {
            cursor.close();
        }
    }

    public boolean isFixedGroup(String id) {
        return longForQuery("SELECT COUNT(*) FROM my_groups WHERE id = ? AND is_fixed = 1", id) > 0;
    }

    public List<FavoriteInfo> getGroupMembers(String groupId) {
        String sql = "SELECT m.nick AS nick, u.name AS name, IFNULL(u.favorite, 0) AS favorite,"
                + " IFNULL(u.user_flags, 0) AS user_flags FROM my_group_member m LEFT JOIN my_user u ON u.nick = m.nick"
                + " WHERE m.group_id = ? ORDER BY m.nick";
        return readUsers(sql, groupId);
    }

    /** Removes the group's messages and members; the my_groups row is the caller's to delete. */
    public void clearGroupData(String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM my_private_message WHERE target_user = ? AND is_group = 1", new Object[]{id});
        db.execSQL("DELETE FROM my_group_member WHERE group_id = ?", new Object[]{id});
    }

    /** The user with this nick from my_user, or null. */
    FavoriteInfo getUser(String nick) {
        List<FavoriteInfo> users = readUsers("SELECT * FROM my_user WHERE nick = ?", nick);
        return users.isEmpty() ? null : users.get(0);
    }

    private List<FavoriteInfo> readUsers(String sql, String arg) {
        List<FavoriteInfo> users = new ArrayList<FavoriteInfo>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{arg});
        try {
            while (cursor.moveToNext()) {
                users.add(FavoriteInfo.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return users;
    }

    public boolean hasUnreadInvites() {
        return longForQuery("SELECT COUNT(*) FROM my_invite WHERE is_read = 0") > 0;
    }

    // ---- a room's daily message and weekly transmission counters (my_channel)

    public long getLastResetTimestamp(String channel) {
        return longForQuery("SELECT IFNULL(MAX(last_reset_ts), 0) FROM my_channel WHERE channel = ?", channel);
    }

    public void setLastResetTimestamp(String channel, long timestamp) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO my_channel (channel) VALUES (?)", new Object[]{channel});
        db.execSQL("UPDATE my_channel SET last_reset_ts = ? WHERE channel = ?", new Object[]{timestamp, channel});
    }

    public void resetMessageCount(String channel) {
        getWritableDatabase().execSQL("UPDATE my_channel SET msg_count = 0 WHERE channel = ?", new Object[]{channel});
    }

    public void resetTxCount(String channel) {
        getWritableDatabase().execSQL("UPDATE my_channel SET tx_count = 0 WHERE channel = ?", new Object[]{channel});
    }

    // the counters' values
    public int getMessageCount(String channel) {
        return (int) longForQuery("SELECT IFNULL(MAX(msg_count), 0) FROM my_channel WHERE channel = ?", channel);
    }

    /** Counts a message sent in the room (today's count) or transmission time (this week's, in ms). */
    public void addToCounter(String channel, boolean transmission, long amount) {
        String column = transmission ? "tx_count" : "msg_count";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO my_channel (channel) VALUES (?)", new Object[]{channel});
        db.execSQL("UPDATE my_channel SET " + column + " = " + column + " + ? WHERE channel = ?", new Object[]{amount, channel});
    }

    public long getTxCount(String channel) {
        return longForQuery("SELECT IFNULL(MAX(tx_count), 0) FROM my_channel WHERE channel = ?", channel);
    }

    public boolean hasChannel(String channel) {
        return longForQuery("SELECT COUNT(*) FROM my_channel WHERE channel = ?", channel) > 0;
    }

    /** The single number the query gives; a null argument binds SQL NULL. */
    private long longForQuery(String sql, Object... args) {
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
            }
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    // ---- preferences

    /** The stored text, or null when the key was never set. */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /** Stores the text; null removes the key. */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public Boolean getBooleanPref(String key) {
        String value = getString(key);
        return value == null ? null : Boolean.valueOf(value);
    }

    public void putPref(String key, Boolean value) {
        putString(key, value == null ? null : value.toString());
    }

    public Long getLongPref(String key) {
        String value = getString(key);
        return value == null ? null : Long.valueOf(value);
    }

    public void putIntPref(String key, int value) {
        putString(key, Integer.toString(value));
    }

    public void removePref(String key) {
        putString(key, null);
    }

    /** The preference store as the screens call it, statically. */
    public static class ChatSettings {

        public static final ChatSettings instance = new ChatSettings();

        public static String getString(String key) {
            return ApiHelper.instance.getString(key);
        }

        public static void setString(String key, String value) {
            ApiHelper.instance.putString(key, value);
        }

        public static void putValue(String key, String value) {
            ApiHelper.instance.putString(key, value);
        }

        public static void setInt(String key, int value) {
            ApiHelper.instance.putIntPref(key, value);
        }

        public static void setLong(String key, long value) {
            ApiHelper.instance.putString(key, Long.toString(value));
        }

        public Long getLong(String key) {
            return ApiHelper.instance.getLongPref(key);
        }

        /** Sets the flag key to true. */
        public static void updatePreference(String key) {
            ApiHelper.instance.putPref(key, Boolean.TRUE);
        }

        public static void removeValue(String key) {
            ApiHelper.instance.removePref(key);
        }

        /** The stored group with this id, or null: tells a group chat's target from a user's. */
        public static Group findGroup(String target) {
            return ApiHelper.instance.getGroup(target);
        }

        /** Marks the group as left (the server no longer knows it, or this user left it). */
        public void setFlag(String groupId, boolean hasLeft) {
            ApiHelper.instance.getWritableDatabase().execSQL("UPDATE my_groups SET has_left = ? WHERE id = ?",
                    new Object[]{hasLeft ? 1 : 0, groupId});
        }

        /** How many stored messages point at this local file. */
        public static int countReferences(String filePath) {
            return (int) ApiHelper.instance.longForQuery("SELECT COUNT(*) FROM my_private_message WHERE file_path = ?", filePath);
        }

        /** The user (or channel owner) with this nick from my_user, or null. */
        public static FavoriteInfo getContact(String nick) {
            return ApiHelper.instance.getUser(nick);
        }

        public static FavoriteInfo findFavorite(String nick) {
            return ApiHelper.instance.getUser(nick);
        }

        /** Forgets the stored topic subscription of this channel. */
        public static void removeSubscription(String channel) {
            ApiHelper.instance.getWritableDatabase().execSQL("DELETE FROM my_subscription WHERE channel = ?", new Object[]{channel});
        }

        /** Removes a media library entry. */
        public static void deleteEntry(String path) {
            ApiHelper.instance.getWritableDatabase().execSQL("DELETE FROM my_media WHERE path = ?", new Object[]{path});
        }

        /** Stores the match state of a channel or session (state 0 with empty data: none pending). */
        public static void updateMatchState(String id, int state, String data) {
            ApiHelper.instance.getWritableDatabase().execSQL("INSERT OR REPLACE INTO my_match (id, state, data) VALUES (?, ?, ?)",
                    new Object[]{id, state, data});
        }

        public void saveState(Object id, int state, String data) {
            updateMatchState(String.valueOf(id), state, data);
        }
    }

    // ---- media library (ChannelSession)

    /** The local files of the media library (my_media), in the order they were added. */
    public List<String> getMediaPaths() {
        List<String> paths = new ArrayList<String>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT path FROM my_media ORDER BY rowid", null);
        try {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return paths;
    }

    // ---- favourite channels, topic subscriptions, pending match polls

    /** Marks the user (or channel) with this nick as a favourite in my_user. */
    public void addFavorite(String nick) {
        setFavorite(nick, true);
    }

    public void removeFavorite(String nick) {
        setFavorite(nick, false);
    }

    private void setFavorite(String nick, boolean favorite) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO my_user (nick) VALUES (?)", new Object[]{nick});
        db.execSQL("UPDATE my_user SET favorite = ? WHERE nick = ?", new Object[]{favorite ? 1 : 0, nick});
    }

    /** Whether a channel's subscription to this topic is stored (my_subscription). */
    public boolean hasTopic(String topic) {
        return longForQuery("SELECT COUNT(*) FROM my_subscription WHERE topic = ?", topic) > 0;
    }

    /** Stores the channel's subscription to the topic. */
    public void addTopic(String channel, String topic) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO my_subscription (channel, topic) VALUES (?, ?)",
                new Object[]{channel, topic});
    }

    public void removeTopic(String topic) {
        getWritableDatabase().execSQL("DELETE FROM my_subscription WHERE topic = ?", new Object[]{topic});
    }

    /** The data of the match poll pending for this channel (state not 0), or null when none is. */
    public String getPendingMatch(String id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM my_match WHERE id = ? AND state <> 0", new String[]{id});
        try {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
