/*
 * Robolectric tests of the conversation list on its own screen against the stub ApiServer. Each
 * test writes rows straight into the app's SQLite tables and creates groups or queued chat items
 * on the stubs. Only then does it call open(), which builds MyConversationListActivity and waits
 * until the list shows a row. The checks rebuild row views through the adapter, run searches with
 * applySearchFilter, and trigger context-menu actions through the menu helper. Each action is then
 * checked both in the local tables and in the server stubs' state, so both sides must agree after
 * every step.
 */
package app.chat.room;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import app.chat.ChatAction;
import app.chat.ChatPacket;
import app.chat.client.db.ApiHelper;
import app.controller.AppController;
import stubs.api.ApiServer;
import stubs.api.ChatApi;
import stubs.api.GroupsApi;
import stubs.api.Json;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;
import tv.ip.my.activities.MyConversationListActivity;

/** The conversation list (on its own screen): rows, search, leaving groups, clearing and deleting chats. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest {

    /**
     * Stub API server, started fresh in setUp and stopped in tearDown.
     */
    ApiServer server;
    ApiServer.Account ana, bia;
    SQLiteDatabase db;
    ConversationListFragment list;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // ana is the signed-in account the list belongs to.
        ana = AppTestSupport.signIn(server, "11111111111", "01-01-2000", "ana-am");
        // bia exists only on the server; her nick is what the seeded rows and groups refer to.
        bia = server.addAccount("22222222222", "x");
        bia.nick = "bia-am";
        // The same database the app reads, so rows inserted here appear in the list on its next
        // load.
        db = ApiHelper.instance.getWritableDatabase();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void open() throws Exception {
        list = Robolectric.buildActivity(MyConversationListActivity.class).setup().get().fragment;
        // Returns only once at least one conversation is visible, so each test must seed data
        // before calling it.
        AppTestSupport.waitFor(() -> !list.visibleConversations.isEmpty(), 100);
    }

    /**
     * Builds a fresh view through the adapter for the first conversation with this title, so it
     * shows the adapter's current state; null when no row has that title.
     */
    View row(String title) {
        for (int i = 0; i < list.visibleConversations.size(); i++) {
            if (list.visibleConversations.get(i).getTitle().equals(title)) {
                return list.adapter.getView(i, null, list.listView);
            }
        }
        return null;
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses the chat's row and confirms the menu item with this title. */
    void menu(String title, String item) throws Exception {
        // Finds the row's position; a title that is not listed runs past the end and fails the
        // test.
        int position = 0;
        while (!list.visibleConversations.get(position).getTitle().equals(title)) position++;
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getActivity());
        // Fills the menu as a long press would, with the row's position as the menu info.
        list.onCreateContextMenu(menu, list.listView, new AdapterView.AdapterContextMenuInfo(null, position, position));
        for (int i = 0; i < menu.size(); i++) {
            // Runs every item whose title matches; the action opens a confirmation dialog.
            if (menu.getItem(i).getTitle().toString().equals(item)) menu.performItemAction(menu.getItem(i), 0);
        }
        // Confirms the dialog, then idles the main looper so the work it posted runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsMarksAndSearch() throws Exception {
        // bia is chatting and followed, caio neither, dora only followed; caio's name is what the
        // group row shows for his message.
        db.execSQL("INSERT INTO my_user (nick, name, chatting, following) VALUES ('bia-am', 'Bia', 1, 1), ('caio-am', 'Caio', 0, 0), ('dora-am', 'Dora', 0, 1)");
        db.execSQL("INSERT INTO my_groups (id, name, muted) VALUES ('turma', 'Turma', 1)");
        // bia's unread audio message (media_type 2) should end her subtitle with the audio notice
        // and give her a badge of one; the group's message shows its sender's name.
        db.execSQL("INSERT INTO my_private_message (target_user, sender, message, media_type, status, direction, timestamp) VALUES"
                + " ('bia-am', 'bia-am', 'audio= voz.m4a 3', 2, 4, 2, 2), ('turma', 'caio-am', 'oi', 0, 4, 2, 1)");
        open();
        View biaRow = row("Bia");
        assertTrue(text(biaRow, R.id.listSubText).endsWith(list.getString(R.string.notification_audio)));
        assertEquals("1", text(biaRow, R.id.txt_badge));
        View group = row("Turma");
        assertEquals("Caio: oi", text(group, R.id.listSubText));
        // The group was seeded with muted = 1, so its row shows the muted icon.
        assertEquals(View.VISIBLE, group.findViewById(R.id.icon_muted).getVisibility());

        // the chat service tells that bia records and is online
        for (String notice : new String[]{"RECORDING", "ONLINE"}) {
            ChatPacket packet = new ChatPacket(ChatAction.NOTIFICATION);
            packet.target = "bia-am";
            packet.text = notice;
            AppController.instance.onChatPacket(null, packet, null);
        }
        biaRow = row("Bia");
        assertEquals(list.getString(R.string.recording), text(biaRow, R.id.listSubText));
        assertEquals(View.VISIBLE, biaRow.findViewById(R.id.img_online_badge).getVisibility());

        // pulled down: the chat service is asked for what waits, and the groups come again
        AppTestSupport.startChat(server);
        GroupsApi.of(server).create(bia, "Nova", false, ana);
        // The pull-down listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called as the gesture would call it.
        java.lang.reflect.Field refresh = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) refresh.get(list.swipeRefreshLayout)).onRefresh();
        // The new group appears only if the refresh fetched the groups again, and the chat
        // client's webserver is set once the chat service was reached.
        AppTestSupport.waitFor(() -> row("Nova") != null && AppController.instance.chatClient.webserver != null, 100);

        // Located by conversation name, since the row's position depends on sorting.
        int position = list.visibleConversations.indexOf(list.visibleConversations.stream().filter(c -> c.name.equals("turma")).findFirst().get());
        list.listView.performItemClick(null, position, position);
        android.content.Intent chat = org.robolectric.Shadows.shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals("turma", chat.getStringExtra("EXTRA_TARGET_USER"));
        assertTrue(chat.getBooleanExtra("EXTRA_IS_GROUP", false));

        // "tur" matches the start of "Turma", so the highlight span is expected to begin at index
        // 0.
        list.applySearchFilter("tur", false);
        AppTestSupport.waitFor(() -> list.visibleConversations.size() == 1);
        Spanned title = (Spanned) ((TextView) row("Turma").findViewById(R.id.listText)).getText();
        assertEquals(0, title.getSpanStart(title.getSpans(0, title.length(), ForegroundColorSpan.class)[0]));
        list.applySearchFilter("dor", false);
        AppTestSupport.waitFor(() -> list.visibleConversations.size() == 1 && list.visibleConversations.get(0).getTitle().equals("Dora"));
        // Dora is followed but not chatting, so she is listed under the "Pessoas" section.
        assertEquals("Pessoas", text(row("Dora"), R.id.title));
    }

    /** A search that finds only followed people shows them; only the first row of a section has its header. */
    @Test
    public void searchRowsAndHeaders() throws Exception {
        db.execSQL("INSERT INTO my_user (nick, name, chatting, following) VALUES ('bia-am', 'Bia', 1, 1), ('dora-am', 'Dora', 0, 1)");
        db.execSQL("INSERT INTO my_groups (id, name) VALUES ('turma', 'Turma')");
        db.execSQL("INSERT INTO my_private_message (target_user, sender, message, direction, timestamp) VALUES ('bia-am', 'bia-am', 'oi', 2, 1), ('turma', 'bia-am', 'oi', 2, 2)");
        open();
        list.applySearchFilter("dor", false);
        AppTestSupport.waitFor(() -> list.visibleConversations.size() == 1);
        // One match gives one list row, so the search adds no extra rows of its own.
        assertEquals(1, list.listView.getCount());
        list.applySearchFilter("bia", false);
        AppTestSupport.waitFor(() -> list.visibleConversations.size() == 1 && list.visibleConversations.get(0).name.equals("bia-am"));
        list.applySearchFilter("a", false);
        AppTestSupport.waitFor(() -> list.visibleConversations.size() == 3);
        // "a" matches Bia, Dora and Turma; Bia's row is expected to have no header, so she is not
        // the first row of her section.
        assertEquals(View.GONE, row("Bia").findViewById(R.id.header).getVisibility());
    }

    @Test
    public void leaveGroupsAndDeleteChats() throws Exception {
        GroupsApi groups = GroupsApi.of(server);
        // ana is admin with bia as a member, so leaving hands the group to bia.
        String handOver = groups.create(ana, "Entrega", false, bia).id;
        // ana alone, so leaving deletes the group on the server.
        String alone = groups.create(ana, "Sozinha", false).id;
        String member = groups.create(bia, "Da Bia", false, ana).id;
        String extra = groups.create(bia, "Nova", false, ana).id;
        String stays = groups.create(bia, "Fica", false, ana).id;
        // Stores all five groups locally; "Nova" is then removed on the server so that the next
        // fetch has to mark it as left.
        AppController.instance.fetchGroups();
        AppTestSupport.waitFor(() -> ApiHelper.instance.getGroup(extra) != null);
        groups.groups.remove(extra);
        // A group that exists only in the local tables, with ana as admin.
        db.execSQL("INSERT INTO my_groups (id, name, is_admin) VALUES ('gone', 'Sumiu', 1)");
        db.execSQL("INSERT INTO my_group_member (group_id, nick) VALUES ('gone', 'ana-am'), ('gone', 'bia-am')");
        db.execSQL("INSERT OR REPLACE INTO my_user (nick, name, chatting) VALUES ('bia-am', 'Bia', 1)");
        db.execSQL("INSERT INTO my_private_message (target_user, sender, message, direction) VALUES ('bia-am', 'bia-am', 'oi', 2), ('" + member + "', 'bia-am', 'oi', 2)");
        ChatApi chat = ChatApi.of(server);
        // A queued item for ana on the chat stub; deleting bia's chat is expected to clear it.
        chat.waiting.put("ana-am", new ArrayList<>(java.util.Collections.singletonList(Json.object("action", "sendMsg", "target", "bia-am"))));
        open();
        AppTestSupport.waitFor(() -> ApiHelper.instance.getGroup(extra).hasLeft); // refetched when the list opened

        menu("Entrega", "Sair do grupo"); // the admin hands the group over, then leaves
        menu("Sozinha", "Sair do grupo"); // the lone admin deletes it
        menu("Da Bia", "Sair do grupo"); // a member leaves
        menu("Sumiu", "Sair do grupo"); // the server no longer knows it
        for (String id : new String[]{handOver, alone, member, "gone"}) {
            AppTestSupport.waitFor(() -> ApiHelper.instance.getGroup(id).hasLeft);
        }
        // After the handover bia is admin and ana is no longer a member.
        assertTrue(groups.groups.get(handOver).member("bia-am").admin);
        assertNull(groups.groups.get(handOver).member("ana-am"));
        assertNull(groups.groups.get(alone));
        // Leaving and deleting write local notices as media_type 9 messages, two of one text and
        // one of the other.
        AppTestSupport.waitFor(() -> DatabaseUtils.queryNumEntries(db, "my_private_message", "media_type = 9 AND message = 'Você saiu do grupo'") == 2);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "my_private_message", "media_type = 9 AND message = 'Você removeu o grupo'"));

        // Deleting the chat removes the queued server item and every local message with bia.
        menu("Bia", "Excluir conversa"); // the chat goes here and on the server
        AppTestSupport.waitFor(() -> chat.waiting.get("ana-am").isEmpty());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "my_private_message", "target_user = 'bia-am'"));
        // Queued on the server and stored locally, so the clear can be checked on both sides.
        chat.waiting.get("ana-am").add(Json.object("action", "sendMsg", "target", stays));
        db.execSQL("INSERT INTO my_private_message (target_user, sender, message, direction) VALUES (?, 'bia-am', 'oi', 2)", new Object[]{stays});
        menu("Fica", "Limpar conversa"); // its messages go, here and on the server; the group stays
        AppTestSupport.waitFor(() -> chat.waiting.get("ana-am").isEmpty() && ApiHelper.instance.getGroup(stays) != null);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "my_private_message", "target_user = ?", new String[]{stays}));
        // Deleting the chat of a group ana has left also removes the group's local row.
        menu("Da Bia", "Excluir conversa");
        assertNull(ApiHelper.instance.getGroup(member));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "my_private_message", "target_user = ?", new String[]{member}));
    }
}
