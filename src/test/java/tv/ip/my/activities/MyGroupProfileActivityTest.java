/*
 * Checks MyGroupProfileActivity, which creates a group or broadcast list and shows or edits an
 * existing one, against groups kept by GroupsApi on a local server. The screen's RecyclerView has
 * a header at position 0 holding the name, switches and action buttons, then one row per member,
 * so members start at position 1. start opens a new group directly, or an existing one through its
 * chat's group menu item, and waits for loading to end. row forces a fresh layout pass before
 * every lookup so the holders exist and show the latest data. Server replies are awaited with
 * waitFor.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.chat.client.db.ApiHelper;
import app.controller.AppController;
import stubs.api.ApiServer;
import stubs.api.GroupsApi;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;
import tv.ip.my.activities.MyGroupProfileActivity.GroupMemberViewHolder;

@RunWith(RobolectricTestRunner.class)
public class MyGroupProfileActivityTest {

    private ApiServer server;
    private GroupsApi groups;
    private ApiServer.Account ana;
    private ApiServer.Account bruno;
    private ApiServer.Account carla;

    @Before
    public void setUp() throws Exception {
        // ana signs in as ana_user; bruno and carla exist only as server accounts.
        server = AppTestSupport.startServer();
        ana = AppTestSupport.signIn(server, "ana", "pw", "ana_user");
        bruno = account("bruno");
        carla = account("carla");
        groups = GroupsApi.of(server);
    }

    /**
     * Adds a server account with login nick@x and the nick in upper case as its name, which gives
     * the BRUNO (bruno) row text.
     */
    private ApiServer.Account account(String nick) {
        ApiServer.Account a = server.addAccount(nick + "@x", "pw");
        a.nick = nick;
        a.name = nick.toUpperCase();
        return a;
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stop(server);
    }

    /** A new group (null) as the main screen's buttons open it, or the group's profile from its chat's menu. */
    private MyGroupProfileActivity start(String groupId, boolean broadcast) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGroupProfileActivity.class)
                .putExtra("EXTRA_IS_BROADCAST", broadcast);
        // For an existing group the profile intent is not built here: the chat's MENU_GROUP item
        // starts it, and that started intent is used, so its extras are the ones the chat screen
        // sends.
        if (groupId != null) {
            MyPrivateMessageActivity chat = Robolectric.buildActivity(MyPrivateMessageActivity.class,
                    new Intent().putExtra("EXTRA_TARGET_USER", groupId).putExtra("EXTRA_IS_GROUP", true)).setup().get();
            shadowOf(chat).clickMenuItem(MyPrivateMessageActivity.MENU_GROUP);
            intent = shadowOf(chat).getNextStartedActivity();
        }
        MyGroupProfileActivity a = Robolectric.buildActivity(MyGroupProfileActivity.class, intent).setup().get();
        // Returns only after the loading view hides, so tests see either the loaded group or the
        // error.
        waitFor(() -> a.loadingView.getVisibility() == View.GONE);
        return a;
    }

    /** The row at this position, once the list is laid out. */
    private static GroupMemberViewHolder row(MyGroupProfileActivity a, int position) {
        // Runs pending main-thread work first, so adapter changes are applied before the layout.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.listView;
        int width = a.getResources().getDisplayMetrics().widthPixels;
        // An exact measure 6000 pixels tall lays out every row at once, so
        // findViewHolderForAdapterPosition can find positions that a normal screen would not show;
        // without a layout pass it may return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 6000);
        return (GroupMemberViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Types a nick into the header and taps its add button; createsGroupAndBroadcastList counts
     * rows straight after, so for a new group the member is expected to appear locally before any
     * save.
     */
    private static void add(MyGroupProfileActivity a, String nick) {
        row(a, 0).nickEdit.setText(nick);
        row(a, 0).addButton.performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A new group with two members and a new broadcast list, saved from the new-group screen. */
    @Test
    public void createsGroupAndBroadcastList() throws Exception {
        // Runs the same flow twice, first for a group and then for a broadcast list, named Turma
        // false and Turma true after the flag.
        for (boolean broadcast : new boolean[]{false, true}) {
            MyGroupProfileActivity a = start(null, broadcast);
            // Saving with an empty name shows the toast at once, with no wait.
            row(a, 0).saveButton.performClick();
            assertEquals("Informe o nome", toast());
            row(a, 0).nameEdit.setText("Turma " + broadcast);
            // zed has no server account and ana_user is the signed-in user herself.
            add(a, "bruno");
            add(a, "zed");
            add(a, "ana_user");
            // Two rows past the header means adding oneself was ignored while zed was kept for
            // now.
            assertEquals(2, a.adapter.getItemCount() - 1);
            // A nick nobody has fails on the server; its row's remove takes it out.
            row(a, 0).saveButton.performClick();
            waitFor(() -> "members: not found".equals(toast()));
            assertFalse(a.isFinishing());
            // zed is the second member, at position 2 after the header; tapping the row expands
            // it, and no make-admin button shows for it.
            GroupMemberViewHolder zed = row(a, 2);
            zed.itemView.performClick();
            assertEquals(View.VISIBLE, zed.expandedView.getVisibility());
            assertEquals(View.GONE, zed.makeAdminButton.getVisibility());
            zed.removeButton.performClick();
            add(a, "carla");
            // With zed removed and carla added, the save succeeds and closes the screen.
            row(a, 0).saveButton.performClick();
            waitFor(a::isFinishing);
        }
        // One group and one broadcast list, each listing the creator first and as the only admin,
        // then bruno and carla in that order.
        assertEquals(2, groups.groups.size());
        for (GroupsApi.Group g : groups.groups.values()) {
            assertEquals(Arrays.asList("ana_user", "bruno", "carla"), Arrays.asList(g.members.keySet().toArray()));
            assertTrue(g.member("ana_user").admin);
            assertFalse(g.member("bruno").admin);
            // The broadcast flag must match the name each iteration gave.
            assertEquals(g.broadcast, g.name.equals("Turma true"));
        }
    }

    /** The profile shows the server's group (each of its four buttons at 360 dp); a group the user is not in shows the server's error. */
    @Test
    @Config(qualifiers = "w360dp")
    public void loadsProfile() throws Exception {
        // ana creates Amigos with bruno and carla, so she is its admin; followers is set directly
        // on the server copy to check that it is loaded.
        GroupsApi.Group g = groups.create(ana, "Amigos", false, bruno, carla);
        g.followers = true;
        MyGroupProfileActivity a = start(g.id, false);
        GroupMemberViewHolder h = row(a, 0);
        // each button takes a quarter of the row, however long its text (real text widths left none to the last two)
        for (int id : new int[]{R.id.group_share, R.id.group_share_invite, R.id.group_revoke, R.id.group_options}) {
            assertEquals(((View) h.itemView.findViewById(id).getParent()).getWidth() / 4, h.itemView.findViewById(id).getWidth());
        }
        assertEquals("Amigos", h.nameEdit.getText().toString());
        // The invite text is the group link ending in the server's inviteCode.
        assertEquals("https://aulaam.example/grupo/" + g.inviteCode, h.inviteText.getText().toString());
        assertTrue(h.followersSwitch.isChecked());
        assertFalse(h.muteSwitch.isChecked());
        // Header plus three members: ana at 1 carries the admin mark, and bruno at 2 reads NAME
        // (nick) without it.
        assertEquals(4, a.adapter.getItemCount());
        assertEquals(View.VISIBLE, row(a, 1).adminText.getVisibility());
        assertEquals("BRUNO (bruno)", row(a, 2).nameText.getText().toString());
        assertEquals(View.GONE, row(a, 2).adminText.getVisibility());

        // bruno's group does not include ana, so the server answers id: not found, the toast shows
        // it, and only the header row is left.
        GroupsApi.Group other = groups.create(bruno, "Outro", false, carla);
        MyGroupProfileActivity b = start(other.id, false);
        assertEquals("id: not found", toast());
        assertEquals(1, b.adapter.getItemCount());
    }

    /** Followers and mute reach the server and the switches come back; a refused change re-enables the switch. */
    @Test
    public void togglesFollowersAndMute() throws Exception {
        GroupsApi.Group g = groups.create(ana, "Amigos", false, bruno);
        MyGroupProfileActivity a = start(g.id, false);
        GroupMemberViewHolder h = row(a, 0);
        // The switch is disabled at once while the change is pending, and it is enabled again once
        // the reply arrives.
        h.followersSwitch.performClick();
        assertFalse(h.followersSwitch.isEnabled());
        waitFor(() -> g.followers && row(a, 0).followersSwitch.isEnabled() && a.loadingView.getVisibility() == View.GONE);
        row(a, 0).muteSwitch.performClick();
        // Mute is stored per member on the server, so ana_user's member entry is checked.
        waitFor(() -> g.member("ana_user").mute);
        waitFor(() -> a.loadingView.getVisibility() == View.GONE && row(a, 0).muteSwitch.isEnabled() && a.muted);
        assertTrue(row(a, 0).muteSwitch.isChecked() && a.muted && a.followersEnabled);

        // With admin taken away from ana on the server, the next followers change fails with
        // admin: forbidden; the switch comes back enabled and the server value stays true.
        g.member("ana_user").admin = false;
        row(a, 0).followersSwitch.performClick();
        waitFor(() -> "admin: forbidden".equals(toast()) && row(a, 0).followersSwitch.isEnabled());
        assertTrue(g.followers);
    }

    /** Revoke asks first (cancel closes the dialog), then replaces the code; sharing sends the group and the new invite. */
    @Test
    public void revokesAndSharesInvite() throws Exception {
        GroupsApi.Group g = groups.create(ana, "Amigos", false, bruno);
        String oldCode = g.inviteCode;
        MyGroupProfileActivity a = start(g.id, false);
        // The first revoke is cancelled; the dialog must close, and the code must stay unchanged
        // until the confirmed revoke that follows.
        row(a, 0).revokeButton.performClick();
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancelled.isShowing());
        row(a, 0).revokeButton.performClick();
        // Confirming asks the server for a new code; the wait ends when the shown link ends with
        // the server's current code and that code differs from oldCode.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(a, 0).inviteText.getText().toString().endsWith(g.inviteCode) && !g.inviteCode.equals(oldCode));

        row(a, 0).shareButton.performClick();
        // Share sends the group link built from the group id; share-invite sends the invite link
        // built from the new code.
        assertEquals("Grupo Amigos: https://aulaam.example/grupo/" + g.id, sharedText(a));
        row(a, 0).shareInviteButton.performClick();
        assertEquals("Entre no meu grupo: https://aulaam.example/grupo/" + g.inviteCode, sharedText(a));
        assertTrue(a.isFinishing());
    }

    /**
     * The next started intent is a chooser, and the text to share sits on the intent nested under
     * EXTRA_INTENT.
     */
    private static String sharedText(MyGroupProfileActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The photo chooser opens the crop screen (for a result when the group is new) and the full photo. */
    @Test
    public void choosesAndViewsPhoto() throws Exception {
        GroupsApi.Group g = groups.create(ana, "Amigos", false, bruno);
        // The full photo address is expected to be contentUrl, then /image/, then this avatar key.
        g.avatar = "p9";
        MyGroupProfileActivity a = start(g.id, false);
        row(a, 0).photoButton.performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // A group with a photo offers three chooser items; the first opens CropImageActivity for
        // this group, with EXTRA_IS_GROUP set.
        assertEquals(3, chooser.getItems().length);
        chooser.clickOnItem(0);
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(g.id, crop.getStringExtra("EXTRA_GROUP_ID"));
        assertTrue(crop.getBooleanExtra("EXTRA_IS_GROUP", false));
        String url = AppController.instance.config.contentUrl + "/image/p9";
        // Tapping the photo opens the full image, passing the address in IMAGE_FILE_URL.
        row(a, 0).photoView.performClick();
        assertEquals(url, shadowOf(a).getNextStartedActivity().getStringExtra("IMAGE_FILE_URL"));

        // A new group offers two items; the second takes a photo for a result and sends no group
        // id, since the group has none yet.
        MyGroupProfileActivity b = start(null, false);
        row(b, 0).photoButton.performClick();
        chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, chooser.getItems().length);
        chooser.clickOnItem(1);
        Intent take = shadowOf(b).getNextStartedActivityForResult().intent;
        assertTrue(take.getBooleanExtra("EXTRA_TAKE_PHOTO", false) && !take.hasExtra("EXTRA_GROUP_ID"));
        // A temporary three-byte file is returned as the photo result, and these exact bytes must
        // reach the server when the group is saved.
        File jpeg = File.createTempFile("photo", ".jpg");
        Files.write(jpeg.toPath(), new byte[]{1, 2, 3});
        shadowOf(b).receiveResult(take, MyGroupProfileActivity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        row(b, 0).nameEdit.setText("Com foto");
        row(b, 0).saveButton.performClick();
        waitFor(b::isFinishing);
        // The new group is looked up as g2, the second group created in this test.
        GroupsApi.Group made = groups.groups.get("g2");
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, groups.photos.get(made.avatar)));
    }

    /** The admin adds, promotes and removes members, renames the group, and deletes it from the options. */
    @Test
    public void managesMembersAndDeletes() throws Exception {
        GroupsApi.Group g = groups.create(ana, "Amigos", false, bruno);
        account("diego");
        MyGroupProfileActivity a = start(g.id, false);
        // On an existing group, add goes to the server, so the wait is for four rows: the header,
        // ana, bruno and carla.
        add(a, "carla");
        waitFor(() -> a.adapter.getItemCount() == 4);
        // Row 2 is bruno; promoting him must reach both the server and the screen's admins set.
        row(a, 2).makeAdminButton.performClick();
        waitFor(() -> g.member("bruno").admin && a.admins.contains("bruno"));
        // Row 3 is carla; removing her brings the count back to three and deletes her from the
        // server group.
        row(a, 3).removeButton.performClick();
        waitFor(() -> a.adapter.getItemCount() == 3);
        assertEquals(null, g.member("carla"));
        // Saving with a new name renames the group on the server.
        row(a, 0).nameEdit.setText("Novo nome");
        row(a, 0).saveButton.performClick();
        waitFor(() -> g.name.equals("Novo nome"));

        // Local rows for the group and one old message, so the delete's effect on local data can
        // be checked.
        ApiHelper.instance.getWritableDatabase().execSQL("INSERT INTO my_groups (id, name) VALUES (?, 'Amigos')", new Object[]{g.id});
        ApiHelper.instance.getWritableDatabase().execSQL("INSERT INTO my_private_message (target_user, message, is_group) VALUES (?, 'oi', 1)", new Object[]{g.id});
        row(a, 0).optionsButton.performClick();
        // The options dialog's view is a RecyclerView; it is measured and laid out by hand so that
        // its holders exist.
        RecyclerView options = (RecyclerView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        options.measure(0, 0);
        options.layout(0, 0, 1000, 1000);
        ((MyGroupProfileActivity.OptionViewHolder) options.findViewHolderForAdapterPosition(0)).box.performClick();
        assertTrue(a.checked);
        // After the first option's box sets checked, the second option deletes the group and
        // closes the screen.
        options.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(a::isFinishing);
        assertFalse(groups.groups.containsKey(g.id));
        // Exactly one message must remain for the group: the removal notice with media_type 9 and
        // is_group 1, so the old oi row is gone.
        assertEquals("Você removeu o grupo|9|1", DatabaseUtils.stringForQuery(ApiHelper.instance.getReadableDatabase(),
                "SELECT group_concat(message || '|' || media_type || '|' || is_group) FROM my_private_message WHERE target_user = ?",
                new String[]{g.id}));
        // The first message row must carry a timestamp that is not zero.
        assertNotEquals(0, DatabaseUtils.longForQuery(ApiHelper.instance.getReadableDatabase(),
                "SELECT timestamp FROM my_private_message", null));
    }
}
