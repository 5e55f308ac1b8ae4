/*
 * Drives the room chat screen for channel t7 under Robolectric against a RoomTestSupport room
 * server, covering messaging, operator moderation, removal from the room and the message quota.
 * Each test first calls open, which creates the server state held in t, refreshes the contact list
 * and starts ChatRoomActivity on t7, then waits until ana is in the channel's users. Peers such as
 * bia are driven with send and checked with await on the protocol lines they receive. The screen
 * is read back through the fragment's fields and its channel database.
 */
package app.chat.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.ip.my.AppTestSupport.waitFor;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.robolectric.shadows.ShadowAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.chat.client.db.ApiHelper;
import app.controller.AppController;
import tv.ip.my.RoomTestSupport;
import tv.ip.my.activities.ChatRoomActivity;

/** The room chat against the stand-in room server, with a second user as a plain client. */
@RunWith(RobolectricTestRunner.class)
public class RoomChatFragmentTest {

    RoomTestSupport t;
    ActivityController<ChatRoomActivity> screen;
    RoomChatFragment chat;

    /**
     * Both arguments go straight to RoomTestSupport. The quota test passes 2, read back as a
     * message limit; the other tests pass -1. The room refresh is awaited before the activity is
     * built, so the rooms are loaded before the screen opens t7. Seeing ana in the users map means
     * the fragment is in the channel.
     */
    RoomChatFragment open(boolean operator, int limit) throws Exception {
        t = new RoomTestSupport(operator, limit);
        AppController.instance.contactsManager.refresh(true);
        waitFor(() -> !AppController.instance.contactsManager.rooms.isEmpty());
        screen = Robolectric.buildActivity(ChatRoomActivity.class, new Intent().putExtra("EXTRA_CHANNEL", "t7")).setup();
        chat = (RoomChatFragment) screen.get().getSupportFragmentManager().findFragmentById(tv.ip.aulaam.R.id.room_chat_container);
        waitFor(() -> chat.getChannelDb().users.containsKey("ana"));
        return chat;
    }

    @After
    public void tearDown() throws Exception {
        // Stops the RoomTestSupport that open created. Every test here calls open, so t is set by
        // the time this runs.
        t.stop();
    }

    /**
     * Uses the same path as a user: text in the input, then a click on the send button.
     */
    void send(String text) {
        chat.inputText.setText(text);
        chat.getView().findViewById(tv.ip.aulaam.R.id.btn_chat_send).performClick();
    }

    @Test
    public void twoUsersChatAndLeavingTheRoomTellsTheOther() throws Exception {
        // Ana's text reaches bia as a PRIVMSG on #t7 and is stored once. Bia's reply becomes the
        // second list row. Destroying the activity makes the client leave the channel.
        open(false, -1);
        RoomTestSupport.Peer bia = t.peer("bia", false);
        waitFor(() -> chat.getChannelDb().users.containsKey("bia"));
        send("oi");
        bia.await("PRIVMSG #t7 :oi");
        // One stored message, ana's own, counted before bia answers.
        assertEquals(1, ApiHelper.instance.getMessageCount("t7"));
        bia.send("PRIVMSG #t7 :olá, ana");
        waitFor(() -> chat.listView.getAdapter().getCount() == 2);
        assertEquals("olá, ana", chat.getChannelDb().messages.get(1).text);
        // Only the full pause, stop and destroy sequence is followed by bia seeing PART #t7.
        screen.pause().stop().destroy();
        bia.await("PART #t7");
    }

    /** bia says something; ana selects it (long press) and returns it. */
    long select(RoomTestSupport.Peer bia, String text) throws Exception {
        // The new message lands at index before, the old row count. The long press targets that
        // row and the returned id is the new message's id.
        int before = chat.listView.getAdapter().getCount();
        bia.send("PRIVMSG #t7 :" + text);
        waitFor(() -> chat.listView.getAdapter().getCount() == before + 1);
        // The listener is called directly, with a null view and id 0, so the selection goes by
        // position alone.
        chat.listView.getOnItemLongClickListener().onItemLongClick(chat.listView, null, before, 0);
        return chat.getChannelDb().messages.get(before).id;
    }

    /**
     * Opens the operator dialog and clicks item number action. As the expected lines show, 0 bans
     * (MODE +b), 1 mutes (MODE +q) and 3 kicks.
     */
    void moderate(int action) {
        chat.adminButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    @Test
    public void anOperatorDeletesMutesBansAndKicks() throws Exception {
        open(true, -1);
        RoomTestSupport.Peer bia = t.peer("bia", false);
        // An operator's selection shows both the admin button and the moderator bar.
        long id = select(bia, "spam");
        assertEquals(View.VISIBLE, chat.adminButton.getVisibility());
        assertEquals(View.VISIBLE, chat.moderatorBar.getVisibility());
        // Delete sends DELMESSAGES with the selected id. The local list empties because spam was
        // its only message.
        chat.deleteButton.performClick();
        bia.await("DELMESSAGES #t7 " + id);
        waitFor(() -> chat.getChannelDb().messages.isEmpty());

        select(bia, "mais spam");
        moderate(1);
        bia.await("MODE #t7 +q bia");
        // Once muted, bia's PRIVMSG is answered by the server with numeric 404.
        bia.send("PRIVMSG #t7 :ainda falo?");
        bia.await("404");
        // Position 0 is the 'mais spam' row, selected again before the ban and again before the
        // kick.
        chat.listView.getOnItemLongClickListener().onItemLongClick(chat.listView, null, 0, 0);
        moderate(0);
        bia.await("MODE #t7 +b bia!*@*");
        chat.listView.getOnItemLongClickListener().onItemLongClick(chat.listView, null, 0, 0);
        moderate(3);
        bia.await("KICK #t7 bia");
    }

    @Test
    public void aMemberKickedOutCannotWriteAnyMore() throws Exception {
        open(false, -1);
        // Here bia is created with true, and bia is the one who kicks ana. The kick disables ana's
        // input and stores the removal notice as the first message.
        RoomTestSupport.Peer bia = t.peer("bia", true);
        bia.send("KICK #t7 ana");
        waitFor(() -> !chat.inputText.isEnabled());
        assertTrue(chat.getChannelDb().messages.get(0).text.contains("bia removeu ana"));
    }

    @Test
    public void aMemberKickedOutOfAClassNoLongerListedCannotWrite() throws Exception {
        open(false, -1);
        RoomTestSupport.Peer bia = t.peer("bia", true);
        // With t7 gone from ana's rooms, findClass returns null. The kick must still disable the
        // input without a class entry.
        t.ana.rooms.clear();
        AppController.instance.contactsManager.refresh(true);
        waitFor(() -> AppController.instance.contactsManager.findClass("t7") == null);
        bia.send("KICK #t7 ana");
        waitFor(() -> !chat.inputText.isEnabled());
    }

    @Test
    public void theDailyQuotaLocksTheInputAndCountersResetByDayAndWeek() throws Exception {
        // Both counters are seeded and the last reset is set two days back. Opening the screen
        // must therefore reset them, which getTxCount reading 0 confirms.
        ApiHelper.instance.addToCounter("t7", false, 5);
        ApiHelper.instance.addToCounter("t7", true, 9000);
        ApiHelper.instance.setLastResetTimestamp("t7", System.currentTimeMillis() - 86400000L * 2);
        open(false, 2);
        assertEquals(0, ApiHelper.instance.getTxCount("t7"));
        // With a limit, the input starts hidden behind the send button.
        assertEquals(View.GONE, chat.inputLayout.getVisibility());
        // For sent 0 and 1 the labels read (1/2) and (2/2). Each click on the button reveals the
        // input, and each send spends one of the two messages.
        for (int sent = 0; sent < 2; sent++) {
            assertEquals("Enviar mensagem (" + (sent + 1) + "/2)", chat.sendButton.getText().toString());
            chat.sendButton.performClick();
            assertEquals(View.VISIBLE, chat.inputLayout.getVisibility());
            send("msg " + sent);
        }
        // After two sends the limit of 2 is reached, and the locked layout shows the message-count
        // reason.
        assertEquals(View.VISIBLE, chat.lockedLayout.getVisibility());
        assertEquals(chat.getString(tv.ip.aulaam.R.string.chat_locked_by_message_count), chat.lockedTextView.getText().toString());
        t.ana.rooms.clear();
        // The room is replaced with message_limit 0 and refreshed. onUserAdded is then called to
        // make the fragment check the lock again, which now shows the admin reason.
        t.ana.rooms.add(stubs.api.Json.object("id", "t7", "server", t.rooms.address(), "message_limit", 0));
        AppController.instance.contactsManager.refresh(true);
        waitFor(() -> AppController.instance.contactsManager.findClass("t7").messageLimit == 0);
        chat.onUserAdded("x");
        assertEquals(chat.getString(tv.ip.aulaam.R.string.chat_locked_by_admin), chat.lockedTextView.getText().toString());
        // Making ana an operator on the same class lifts the lock at the next check: the input
        // shows and the locked layout does not.
        AppController.instance.contactsManager.findClass("t7").isOperator = true;
        chat.onUserAdded("x");
        assertEquals(View.VISIBLE, chat.inputLayout.getVisibility());
        assertFalse(chat.lockedLayout.getVisibility() == View.VISIBLE);
    }
}
