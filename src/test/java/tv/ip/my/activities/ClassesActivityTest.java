package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitFor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import app.chat.client.db.ApiHelper;
import app.controller.AppController;
import stubs.api.ClassesApi;
import stubs.api.Json;
import tv.ip.aulaam.R;
import tv.ip.my.RoomTestSupport;

/** The class screen's jobs, each from its control, against the stand-in API and room servers. */
@RunWith(RobolectricTestRunner.class)
public class ClassesActivityTest {

    RoomTestSupport t;
    ClassesActivity a;
    AppController c;

    ActivityController<ClassesActivity> screen;

    ClassesActivity open(boolean operator) throws Exception {
        t = new RoomTestSupport(operator, -1);
        return open();
    }

    ClassesActivity open() throws Exception {
        c = AppController.instance;
        c.contactsManager.refresh(true);
        waitFor(() -> !c.contactsManager.rooms.isEmpty());
        a = (screen = Robolectric.buildActivity(ClassesActivity.class, new Intent().putExtra("EXTRA_CHANNEL", "t7"))).setup().get();
        waitFor(() -> c.getServiceHelper().session.channelDb.users.containsKey("ana"));
        return a;
    }

    @After
    public void tearDown() throws Exception {
        t.stop();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void transmissionStartsWithTimeLeftOrIsAskedForAndStops() throws Exception {
        open(false);
        RoomTestSupport.Peer prof = t.peer("prof", true);
        waitFor(() -> Boolean.TRUE.equals(c.getServiceHelper().session.channelDb.users.get("prof")));
        click(R.id.btn_transmit);
        assertEquals("10:00", ((TextView) shadowOf(dialog()).getView().findViewById(R.id.time_txt)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.transmitting && a.transmissionRequested && c.isCallActive("ana"));
        assertEquals(View.VISIBLE, a.floatingView.getVisibility());
        click(R.id.btn_transmit);
        assertFalse(a.transmitting || c.isCallActive());
        ApiHelper.instance.addToCounter("t7", true, 600000);
        click(R.id.btn_transmit);
        assertTrue(shadowOf(dialog()).getView().findViewById(R.id.time_txt) == null);
        press(AlertDialog.BUTTON_POSITIVE);

        c.contactsManager.findClass("t7").txLimit = 0; // the class gives no time: ask the operator
        click(R.id.btn_transmit);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(c.hasFlaggedItem() && a.txRequested && !a.transmitting);
        prof.await("PRIVMSG prof :MEDIATXREQ\u0001t7"); // the operator is asked
        click(R.id.btn_transmit);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(c.hasFlaggedItem());
        prof.await("PRIVMSG prof :MEDIATXCANCEL\u0001t7");
        click(R.id.btn_transmit);
        ((CheckBox) shadowOf(dialog()).getView()).setChecked(true);
        press(AlertDialog.BUTTON_NEGATIVE);
        prof.send("MODE #t7 +v ana"); // the operator lets her: no more asking
        waitFor(() -> c.txGranted);
        click(R.id.btn_transmit);
        assertTrue(a.transmitting);
    }

    /** From the class to its live channel and back: the class's room is live again (lines both ways, a camera request reaches its operator). */
    @Test
    @SuppressWarnings("unchecked")
    public void classRoomIsLiveAgainAfterAChannel() throws Exception {
        t = new RoomTestSupport(false, -1);
        ((java.util.Map<String, Object>) t.ana.rooms.get(0)).put("tx_limit", 0); // no time of her own: the operator is asked
        open();
        RoomTestSupport.Peer prof = t.peer("prof", true);
        a.tabsView.getTabAt(1).select();
        ((ListView) a.viewPager.getChildAt(1)).performItemClick(null, 0, 0);
        screen.pause();
        ActivityController<MyVideoActivity> channel = Robolectric.buildActivity(MyVideoActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        screen.stop();
        waitFor(() -> "live1".equals(c.getServiceHelper().channel) && c.getServiceHelper().session.channelDb.users.containsKey("ana"));
        channel.get().onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        channel.pause();
        screen.restart().resume();
        channel.stop().destroy();

        waitFor(() -> Boolean.TRUE.equals(c.getServiceHelper().session.channelDb.users.get("prof")));
        prof.send("PRIVMSG #t7 :voltou?");
        waitFor(() -> a.chatFragment.listView.getAdapter().getCount() == 1);
        a.chatFragment.inputText.setText("sim");
        a.chatFragment.getView().findViewById(R.id.btn_chat_send).performClick();
        prof.await("PRIVMSG #t7 :sim");
        click(R.id.btn_transmit);
        press(AlertDialog.BUTTON_POSITIVE);
        prof.await("PRIVMSG prof :MEDIATXREQ\u0001t7");
    }

    @Test
    public void topicFavouriteShareConversationsAndRoomPassword() throws Exception {
        open(true);
        click(R.id.btn_subscribe);
        waitFor(() -> c.config.isSubscribed("channel_t7"));
        click(R.id.btn_subscribe);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !c.config.isSubscribed("channel_t7"));

        click(R.id.btn_favorite);
        waitFor(() -> ApiHelper.ChatSettings.findFavorite("t7") != null && ApiHelper.ChatSettings.findFavorite("t7").favorite);
        click(R.id.btn_favorite);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !ApiHelper.ChatSettings.findFavorite("t7").favorite);

        click(R.id.btn_help);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/turma/t7"));
        click(R.id.btn_conversations);
        assertEquals("tv.ip.my.activities.MyConversationListActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // the room's password and the time picked beside it (a date, then a time: a whole second)
        for (boolean operator : new boolean[]{true, false}) {
            ((java.util.Map<String, Object>) t.ana.rooms.get(0)).put("operator", operator);
            click(R.id.btn_admin);
            AlertDialog admin = dialog();
            ((EditText) ((ViewGroup) shadowOf(admin).getView()).getChildAt(0)).setText("segredo");
            a.roomTime.timeView.performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(2030, 4, 17);
            date.onClick(date, AlertDialog.BUTTON_POSITIVE);
            TimePickerDialog hour = (TimePickerDialog) ShadowDialog.getLatestDialog();
            hour.updateTime(14, 30);
            hour.onClick(hour, AlertDialog.BUTTON_POSITIVE);
            assertTrue(a.roomTime.checkBox.isChecked() && a.roomTime.timeView.getText().toString().contains("30"));
            admin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> operator ? "segredo".equals(ClassesApi.of(t.api).roomPasswords.get("t7"))
                    : a.getString(R.string.only_channel_admin_error_message).equals(ShadowToast.getTextOfLatestToast()));
        }
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(2030, 4, 17, 14, 30, 0);
        assertEquals(time.getTimeInMillis(), (long) ClassesApi.of(t.api).roomTimes.get("t7"));
    }

    @Test
    public void layoutControlsCollapseExpandAndCloseTheOverlays() throws Exception {
        open(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(a.overlayVisible);
        assertEquals(View.GONE, a.overlayView.getVisibility());
        click(R.id.btn_tip_close);
        assertFalse(a.showTip);
        assertEquals(View.GONE, a.tipView.getVisibility());

        click(R.id.btn_hide_top);
        assertTrue(a.topViewHidden && a.chatList.topViewHidden);
        assertEquals(View.GONE, a.tabsView.getVisibility());
        assertEquals(View.VISIBLE, a.collapsedBar.getVisibility());
        click(R.id.btn_show_top);
        assertEquals(View.VISIBLE, a.tabsView.getVisibility());
        assertEquals(View.GONE, a.collapsedBar.getVisibility());

        click(R.id.btn_expand);
        assertTrue(a.topVisible);
        assertEquals(View.VISIBLE, a.topView.getVisibility());
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        click(R.id.btn_collapse);
        assertFalse(a.topVisible);
        assertEquals(View.GONE, a.topView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, a.getRequestedOrientation());
    }

    @Test
    public void tabsPagesRefreshAndLeaving() throws Exception {
        open(true);
        RoomTestSupport.Peer bia = t.peer("bia", false);
        waitFor(() -> c.getServiceHelper().session.channelDb.users.containsKey("bia"));
        c.requestTransmission("ana", true, true);
        click(R.id.btn_items_refresh);
        ListView members = (ListView) a.viewPager.getChildAt(0);
        assertEquals("ana ● ★", members.getAdapter().getItem(0));
        assertEquals("bia", members.getAdapter().getItem(1));
        bia.send("PRIVMSG ana :MEDIATXREQ\u0001t7"); // bia asks for the camera: the operator sees it on her
        waitFor(() -> "bia ✋".equals(members.getAdapter().getItem(1)));
        bia.send("PRIVMSG ana :MEDIATXCANCEL\u0001t7");
        waitFor(() -> "bia".equals(members.getAdapter().getItem(1)));

        a.tabsView.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.viewPager.getCurrentItem());
        assertEquals(View.GONE, a.chatContainer.getVisibility());
        bia.send("PRIVMSG #t7 :alguém?");
        waitFor(() -> a.chatBadgeCount == 1);
        TextView badge = a.tabsView.getTabAt(0).getCustomView().findViewById(R.id.tab_badge);
        assertEquals("1", badge.getText().toString());
        ListView channels = (ListView) a.viewPager.getChildAt(1);
        channels.performItemClick(null, 0, 0);
        assertEquals("live1", shadowOf(a).getNextStartedActivity().getStringExtra("EXTRA_CHANNEL"));
        a.tabsView.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());

        ((java.util.Map<String, Object>) t.ana.rooms.get(0)).put("title", "7º ano B");
        click(R.id.btn_refresh);
        waitFor(() -> "7º ano B".equals(((TextView) a.findViewById(R.id.class_title)).getText().toString()));

        click(R.id.btn_leave_collapsed);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        click(R.id.btn_leave);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertFalse(c.isCallActive());
    }
}
