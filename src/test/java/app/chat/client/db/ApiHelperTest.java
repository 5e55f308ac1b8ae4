/*
 * Runs ApiHelper's queries against the app's schema under Robolectric. Before each test, open
 * seeds two users, a group with two members and five private messages. Each test then reads these
 * rows back through the helper or through raw SQL on the same writable database. Several tests
 * repeat what a named screen does, so a schema or query change that would break that screen fails
 * here. The last test recreates the singleton to check that stored preferences survive.
 */
package app.chat.client.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.client.model.Conversation;
import app.chat.client.model.Group;
import app.model.FavoriteInfo;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    /**
     * The same database the helper uses, so rows inserted here are what its queries see.
     */
    private SQLiteDatabase db;

    @Before
    public void open() {
        // init must come before any use of instance; the inserts below need the tables to exist
        // once the writable database is opened.
        ApiHelper.init(RuntimeEnvironment.getApplication());
        db = ApiHelper.instance.getWritableDatabase();
        // ana is followed, chatting and a favourite; bia is only followed and has an empty name.
        // The search and favourite checks rely on this.
        db.execSQL("INSERT INTO my_user (nick, name, following, chatting, favorite) VALUES"
                + " ('ana', 'Ana', 1, 1, 1), ('bia', '', 1, 0, 0)");
        db.execSQL("INSERT INTO my_groups (id, name, is_admin, is_fixed) VALUES ('g1', 'Turma', 1, 1)");
        db.execSQL("INSERT INTO my_group_member (group_id, nick) VALUES ('g1', 'ana'), ('g1', 'zoe')");
        // ana: two unread received (one a type-9 notice), one read, then our reply; g1: ana's newer message
        db.execSQL("INSERT INTO my_private_message (target_user, sender, message, media_type, status, direction,"
                + " is_group, timestamp, file_path) VALUES ('ana', 'ana', 'oi', 0, 3, 2, 0, 10, '/f.jpg'),"
                + " ('ana', 'ana', 'x', 9, 3, 2, 0, 11, NULL), ('ana', 'ana', 'lida', 0, 5, 2, 0, 12, NULL),"
                + " ('ana', 'me', 'tchau', 0, 4, 1, 0, 20, '/f.jpg'), ('g1', 'ana', 'bom dia', 0, 3, 2, 1, 30, NULL)");
    }

    @Test
    public void conversationListWithLastMessageAndUnreadCount() {
        // The group comes first because its last message at 30 is newer than ana's at 20. ana's
        // entry carries our outgoing "tchau" with status 4.
        List<Conversation> list = ApiHelper.instance.getConversations();
        assertEquals(2, list.size());
        Conversation group = list.get(0);
        assertEquals("g1", group.name);
        assertEquals("Turma", group.getTitle());
        assertTrue(group.isGroup);
        assertEquals("Ana", group.senderName);
        assertEquals(30, group.getTimestamp());
        // The list entry for a group carries -1, whereas getUnreadCount below counts g1's one
        // unread message.
        assertEquals(-1, group.unreadCount);
        Conversation ana = list.get(1);
        assertEquals("tchau", ana.lastMessage);
        assertTrue(ana.isOutgoing);
        assertEquals(4, ana.messageStatus);
        assertFalse(ana.isGroup);

        // For ana, the received status-3 rows are "oi" and the type-9 notice. The notice is not
        // counted and "lida" has status 5, which leaves 1. bia has no messages, so 0.
        assertEquals(1, ApiHelper.instance.getUnreadCount("ana"));
        assertEquals(1, ApiHelper.instance.getUnreadCount("g1"));
        assertEquals(0, ApiHelper.instance.getUnreadCount("bia"));

        ApiHelper.instance.setChatting("ana", false);
        // With chatting off, ana drops out of the list even though her messages remain.
        assertEquals(1, ApiHelper.instance.getConversations().size());
    }

    @Test
    public void groupLookupMembersFlagAndDeletion() {
        Group group = ApiHelper.instance.getGroup("g1");
        assertTrue(group.isAdmin);
        assertFalse(group.hasLeft);
        // A user nick is not a group, so both lookups give null.
        assertNull(ApiHelper.instance.getGroup("ana"));
        assertNull(ApiHelper.ChatSettings.findGroup("ana"));
        assertTrue(ApiHelper.instance.isFixedGroup("g1"));
        assertFalse(ApiHelper.instance.isFixedGroup("g2"));
        // ana is listed with her name "Ana" from my_user; zoe has no user row and is read by nick.
        List<FavoriteInfo> members = ApiHelper.instance.getGroupMembers(group.id);
        assertEquals(2, members.size());
        assertEquals("Ana", members.get(0).getName());
        assertEquals("zoe", members.get(1).nick);

        // GroupUpdateCallback: the server no longer knows the group
        ApiHelper.chatSettings.setFlag("g1", true);
        // The flag set through chatSettings appears as hasLeft on the next lookup.
        assertTrue(ApiHelper.instance.getGroup("g1").hasLeft);

        // ConfirmDeleteClickListener's steps
        ApiHelper.instance.clearGroupData("g1");
        // The group row is deleted separately, as the second step of that listener.
        db.delete("my_groups", "id=?", new String[]{"g1"});
        assertEquals(0, ApiHelper.instance.getGroupMembers("g1").size());
        assertEquals(0, ApiHelper.instance.getUnreadCount("g1"));
        // With g1's members and messages gone, ana's conversation is now first.
        assertEquals("ana", ApiHelper.instance.getConversations().get(0).name);
    }

    @Test
    public void channelCountersReset() {
        // A channel with no row reads as timestamp 0 and hasChannel false; setting a timestamp
        // creates the row.
        assertEquals(0, ApiHelper.instance.getLastResetTimestamp("room"));
        assertFalse(ApiHelper.instance.hasChannel("room"));
        ApiHelper.instance.setLastResetTimestamp("room", 500);
        assertTrue(ApiHelper.instance.hasChannel("room"));
        assertEquals(500, ApiHelper.instance.getLastResetTimestamp("room"));
        // Both counters are set directly, then each reset zeroes only its own column: "7 3"
        // becomes "0 3", then "0 0".
        db.execSQL("UPDATE my_channel SET msg_count = 7, tx_count = 3");
        ApiHelper.instance.resetMessageCount("room");
        assertEquals("0 3", counters());
        ApiHelper.instance.resetTxCount("room");
        assertEquals("0 0", counters());

        // RoomChatFragment with no room: nothing is read or stored
        ApiHelper.instance.setLastResetTimestamp(null, 900);
        ApiHelper.instance.resetTxCount(null);
        assertEquals(0, ApiHelper.instance.getLastResetTimestamp(null));
        assertFalse(ApiHelper.instance.hasChannel(null));
        // A null channel reads as 0 and adds no row, so only the "room" row exists.
        assertEquals("1", text("SELECT COUNT(*) FROM my_channel"));
    }

    /**
     * Reads the room row's two counters as "msg tx", for example "0 3".
     */
    private String counters() {
        Cursor c = db.rawQuery("SELECT msg_count, tx_count FROM my_channel WHERE channel = 'room'", null);
        c.moveToFirst();
        String result = c.getInt(0) + " " + c.getInt(1);
        c.close();
        return result;
    }

    @Test
    public void firstCommitStatementsRunOnTheSchema() {
        // MyMainActivity's unread badge: conversations with unread received messages
        Cursor c = db.rawQuery(String.format("SELECT COUNT(%s) AS count FROM (SELECT %s FROM %s WHERE %s < %d AND %s <> %d AND %s = %d GROUP BY %s) AS res",
                "target_user", "target_user", "my_private_message", "status", 5, "media_type", 9, "direction", 2, "target_user"), null);
        c.moveToFirst();
        // Two conversations qualify: ana through her status-3 "oi", and g1 through "bom dia". The
        // type-9 notice, the read message and our outgoing reply are filtered out.
        assertEquals(2, c.getInt(c.getColumnIndex("count")));
        c.close();
        // ConversationListFragment's people search, read through FavoriteInfo.fromCursor
        c = db.rawQuery(String.format("SELECT * FROM %s WHERE %s=1 AND %s<>1 AND (%s LIKE ? OR %s LIKE ?)",
                "my_user", "following", "chatting", "nick", "name"), new String[]{"%bi%", "%bi%"});
        c.moveToFirst();
        // Only bia is followed and not chatting, and "bi" matches her nick, so she is the first
        // row.
        assertEquals("bia", FavoriteInfo.fromCursor(c).nick);
        c.close();
        // RoomChatFragment's insert of a new channel row
        ContentValues values = new ContentValues();
        values.put("last_tx_ts", 42L);
        values.put("channel", "room");
        db.insert("my_channel", null, values);
        // Only last_tx_ts and channel are given, and hasChannel already sees the row.
        assertTrue(ApiHelper.instance.hasChannel("room"));
        // MyMainActivity's one-time cleanup of direct messages with users outside the app
        db.execSQL(String.format("DELETE FROM %s WHERE %s %s AND %s = 0", "my_private_message", "target_user", "NOT LIKE \"%-am\"", "is_group"));
        // The delete removes non-group rows whose target does not end in "-am". All of ana's
        // messages go, so her count drops to 0, while g1's stays at 1.
        assertEquals(0, ApiHelper.instance.getUnreadCount("ana"));
        assertEquals(1, ApiHelper.instance.getUnreadCount("g1"));
    }

    @Test
    public void settingsDataCallsOfTheScreens() {
        // "/f.jpg" is the file_path of two seeded messages, so it has two references.
        assertEquals(2, ApiHelper.ChatSettings.countReferences("/f.jpg"));
        assertTrue(ApiHelper.ChatSettings.getContact("ana").favorite);
        // bia exists with favorite 0, while an unknown nick gives null from getContact.
        assertFalse(ApiHelper.ChatSettings.findFavorite("bia").favorite);
        assertNull(ApiHelper.ChatSettings.getContact("nobody"));

        ApiHelper.ChatSettings.updateMatchState("room", 2, "x");
        ApiHelper.ChatSettings.instance.saveState("room", 0, "");
        // saveState overwrites the state set just before, leaving state 0 and empty data. This
        // reads back as "0 " because of the trailing space from the concatenation.
        assertEquals("0 ", text("SELECT state || ' ' || data FROM my_match WHERE id = 'room'"));

        db.execSQL("INSERT INTO my_subscription (channel, topic) VALUES ('room', 't')");
        db.execSQL("INSERT INTO my_media (path) VALUES ('/a.mp4')");
        ApiHelper.ChatSettings.removeSubscription("room");
        ApiHelper.ChatSettings.deleteEntry("/a.mp4");
        // Each removal clears its own table, so the two counts sum to 0.
        assertEquals("0", text("SELECT (SELECT COUNT(*) FROM my_subscription) + (SELECT COUNT(*) FROM my_media)"));

        assertFalse(ApiHelper.instance.hasUnreadInvites());
        db.execSQL("INSERT INTO my_invite (id) VALUES ('i1')");
        // A single invite row holding only an id is enough for true.
        assertTrue(ApiHelper.instance.hasUnreadInvites());
    }

    /**
     * Returns the first column of the first row as a string, so numeric results such as COUNT come
     * back as text.
     */
    private String text(String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        String result = c.getString(0);
        c.close();
        return result;
    }

    @Test
    public void preferencesRoundTripThroughBothEntryPoints() {
        // the login screen stores the terms, recreates the store, and the main screen reads them back
        ApiHelper.instance.putString("accepted_terms_version", "3");
        // Dropping the singleton and calling init again gives a new helper, so the "3" read next
        // comes through that new instance.
        ApiHelper.instance = null;
        ApiHelper.init(RuntimeEnvironment.getApplication());
        assertEquals("3", ApiHelper.instance.getString("accepted_terms_version"));

        // server settings are saved through ChatSettings and read through the instance
        ApiHelper.ChatSettings.setLong("server_type_key", 2);
        ApiHelper.ChatSettings.setInt("irm_server_port_key", 5222);
        ApiHelper.ChatSettings.setString("sip_server", "127.0.0.1");
        // Values written through ChatSettings come back through the instance with conversions: the
        // long 2 reads as Long 2, and the int 5222 reads back as the string "5222".
        assertEquals(Long.valueOf(2), ApiHelper.instance.getLongPref("server_type_key"));
        assertEquals("5222", ApiHelper.ChatSettings.getString("irm_server_port_key"));
        assertEquals("127.0.0.1", ApiHelper.instance.getString("sip_server"));
        ApiHelper.instance.putIntPref("last_tab_key", 1);
        // An int stored with putIntPref reads back as Long 1 from storage, and a key that was
        // never set gives null.
        assertEquals(Long.valueOf(1), ApiHelper.storage.getLong("last_tab_key"));
        assertNull(ApiHelper.storage.getLong("ROOM_DATA_LAST_LOAD_TS_KEY"));

        // flags set by one screen and cleared by another
        ApiHelper.ChatSettings.putValue("DISABLE_PHONE_STATE_PERMISSION", "true");
        ApiHelper.ChatSettings.removeValue("DISABLE_PHONE_STATE_PERMISSION");
        // After removeValue, getString returns null rather than an empty string.
        assertNull(ApiHelper.instance.getString("DISABLE_PHONE_STATE_PERMISSION"));
    }
}
