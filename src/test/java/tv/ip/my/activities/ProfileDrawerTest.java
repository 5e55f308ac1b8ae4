/*
 * Clicks each row of the main screen's profile drawer and follows it to the screen or dialog it
 * opens, checking what reaches the test API server, the local database, the saved chat settings
 * and the shared app controller. setUp signs Ana in and builds a follow graph: one follower (bia)
 * and two followed accounts (bia and caio). It then starts the main activity, and tearDown stops
 * the server. Server work happens off the main thread, so the tests poll with waitFor and advance
 * the main looper through press, choice and idle. Because each row click is followed by building
 * the started screen through open, the started-activity queue has to be drained in order.
 */
package tv.ip.my.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.chat.client.db.ApiHelper;
import app.controller.AppController;
import stubs.api.ApiServer;
import stubs.api.ProfileApi;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;

/** The profile drawer's rows, each from its row to its result, with the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDrawerTest {

    /**
     * Fields are rebuilt for every test in setUp.
     */
    ApiServer server;
    ApiServer.Account ana;
    ProfileApi.Profile profile;
    ActivityController<MyMainActivity> screen;
    MyMainActivity main;
    AppController c;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // Signs in and keeps the returned account; later tests check edits through its fields.
        ana = AppTestSupport.signIn(server, "12345678909", "01-02-2003", "ana-am");
        ana.name = "Ana";
        profile = ProfileApi.of(server).profile(ana.login);
        profile.status = "Estudando";
        server.addAccount("bia", "x").nick = "bia-am";
        server.addAccount("caio", "x").nick = "caio-am";
        // Gives Ana one follower, and Ana follows two accounts, so the drawer should show 1 and 2.
        ProfileApi.of(server).profile("bia").following.add("ana-am");
        profile.following.add("bia-am");
        profile.following.add("caio-am");
        // This setting is set to "true" here; the phone-state row clears it, as the last test
        // checks.
        ApiHelper.ChatSettings.setString("DISABLE_PHONE_STATE_PERMISSION", "true");
        c = AppController.instance;
        main = (screen = Robolectric.buildActivity(MyMainActivity.class).setup()).get();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stop(server);
    }

    /** Clicks the drawer's row and opens the screen it starts. */
    <T extends Activity> T open(View row, Class<T> type) {
        row.performClick();
        // The intent must target the expected class. If the click started nothing, this is null
        // and the next line throws.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    <T extends Activity> T open(int row, Class<T> type) {
        return open(main.profileMenu.findViewById(row), type);
    }

    /** Presses the dialog's button; its click comes through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the row's choice; its list is laid out (its ticks set) as the dialog shows. */
    static AlertDialog choice(ChatSettingsActivity settings, int row) {
        shadowOf(settings.listView).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void idle(int millis) throws InterruptedException {
        // Each of ten rounds sleeps 5 ms of real time, so server threads can post their replies,
        // then moves the looper on by a tenth of the span. For example, idle(5000) advances 10 ×
        // 500 ms = 5 s. The division is integer division, so a span under 10 ms advances nothing.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 10));
        }
    }

    @Test
    public void profileCountsAfterSignInUserListsAndLogout() throws Exception {
        // the relations the main screen loaded at its start
        android.database.sqlite.SQLiteDatabase db = ApiHelper.instance.getReadableDatabase();
        // Polls until the follow graph from setUp is stored: one row marked follower and two
        // marked following.
        AppTestSupport.waitFor(() -> android.database.DatabaseUtils.queryNumEntries(db, "my_user", "follower = 1") == 1
                && android.database.DatabaseUtils.queryNumEntries(db, "my_user", "following = 1") == 2);
        main.avatarView.performClick();
        // Draws the window after each 100 ms step so the drawer's slide animation gets to run and
        // finish.
        for (int i = 0; i < 10; i++) { // the drawer slides as it is drawn
            idle(100);
            main.getWindow().getDecorView().draw(new android.graphics.Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        assertTrue(main.drawerLayout.isDrawerOpen(main.profileMenu));
        assertEquals("1", main.profileMenu.followersView.getText().toString());
        assertEquals("2", main.profileMenu.followingView.getText().toString());
        assertEquals("Ana", main.profileMenu.nameText.getText().toString());
        assertEquals("Estudando", main.profileMenu.statusText.getText().toString());
        assertEquals(View.VISIBLE, main.profileMenu.statusRow.getVisibility());

        MyUserListActivity followers = open(R.id.menu_followers, MyUserListActivity.class);
        assertEquals("bia-am", followers.users.get(0).nick);
        // After caio is removed on the server, the following list reloads with one user; the wait
        // covers the fetch.
        profile.following.remove("caio-am"); // an unfollow reaches the store on the next load
        MyUserListActivity following = open(R.id.menu_following, MyUserListActivity.class);
        AppTestSupport.waitFor(() -> following.users.size() == 1);
        assertEquals(2, open(R.id.menu_people, MyUserListActivity.class).users.size());

        // Pauses and resumes the main screen before logging out.
        screen.pause().resume();
        main.profileMenu.logoutButton.performClick();
        // Confirming logout ends the server session and opens registration. It also finishes the
        // main screen and clears the client token.
        press(main.profileMenu.logoutDialog, AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> server.sessions.isEmpty());
        assertEquals(CustomRegistrationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(c.apiClient.token);
    }

    @Test
    public void chatSettingsAndPrivacyAreSaved() {
        ChatSettingsActivity settings = open(R.id.menu_chat_settings, ChatSettingsActivity.class);
        AlertDialog dialog = choice(settings, 1); // chats on mobile data: images and audio
        // Ticking an item and then cancelling leaves the saved array at its default of images and
        // audio.
        shadowOf(dialog.getListView()).performItemClick(2);
        press(dialog, AlertDialog.BUTTON_NEGATIVE); // cancel keeps the saved choice
        assertArrayEquals(new boolean[]{true, true, false, false}, c.config.chatMobileAutoDownload);

        dialog = choice(settings, 1);
        shadowOf(dialog.getListView()).performItemClick(2);
        // Ticks item 2 and unticks item 0, so the array becomes false, true, true, false. It is
        // saved as space-separated words and copied into the config.
        shadowOf(dialog.getListView()).performItemClick(0);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("false true true false", ApiHelper.ChatSettings.getString("auto_download_chat_mobile_key"));
        assertArrayEquals(new boolean[]{false, true, true, false}, c.config.chatMobileAutoDownload);
        View row = settings.listView.getAdapter().getView(1, null, settings.listView);
        // The row's summary names only the ticked kinds, here items 1 and 2.
        assertEquals("Áudios, Vídeos", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        MyPrivacySettingsActivity privacy = open(R.id.menu_privacy, MyPrivacySettingsActivity.class);
        privacy.locationSwitch.performClick();
        // The privacy switch saves its state as a string setting and also sets the location
        // helper.
        assertEquals(String.valueOf(privacy.locationSwitch.isChecked()), ApiHelper.ChatSettings.getString("location_enabled"));
        assertEquals(privacy.locationSwitch.isChecked(), c.config.locationHelper.enabled);
    }

    @Test
    public void profileIsEditedAndGoingOnlineNeedsTheLocation() throws Exception {
        LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Turns both location providers off, so going online finds the location disabled.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        ProfileActivity edit = open(R.id.menu_edit_profile, ProfileActivity.class);
        AppTestSupport.waitFor(() -> edit.nameInput.getText().toString().equals("Ana"));
        edit.nameInput.setText("Ana Maria");
        edit.statusInput.setText("Em aula");
        // Saving writes the name and status to the server and the current user, then closes the
        // editor.
        edit.saveButton.performClick();
        AppTestSupport.waitFor(edit::isFinishing);
        assertEquals("Ana Maria", ana.name);
        assertEquals("Em aula", profile.status);
        assertEquals("Em aula", c.config.currentUser.status);

        profile.status = "Em casa";
        ProfileActivity online = open(R.id.menu_edit_profile, ProfileActivity.class);
        AppTestSupport.waitFor(() -> online.statusInput.getText().toString().equals("Em casa"));
        // Switching off takes the user offline with no dialog.
        online.connectedSwitch.performClick(); // off: no dialog
        AppTestSupport.waitFor(() -> !profile.online);
        // Switching on with the location off sets the user online and shows a dialog; its negative
        // button takes the user offline again and unchecks the switch.
        online.connectedSwitch.performClick(); // on with the location off: the dialog
        AppTestSupport.waitFor(() -> profile.online);
        press(online.alertDialog, AlertDialog.BUTTON_NEGATIVE); // go offline
        assertFalse(online.connectedSwitch.isChecked());
        AppTestSupport.waitFor(() -> !profile.online);

        profile.status = "Na biblioteca";
        MyProfileActivity mine = open(main.profileMenu.avatarLayout, MyProfileActivity.class);
        AppTestSupport.waitFor(() -> mine.statusInput.getText().toString().equals("Na biblioteca"));
        // The own-profile screen is read-only: the name cannot be edited and there is no save
        // button.
        assertFalse(mine.nameInput.isEnabled());
        assertEquals(View.GONE, mine.saveButton.getVisibility());
        mine.appearOnlineBox.performClick();
        // The positive button opens the system location settings.
        press(mine.alertDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(mine).getNextStartedActivity().getAction());
        // After two more clicks the negative button leaves the box unchecked and saves "false"
        // under user_online.
        mine.appearOnlineBox.performClick();
        mine.appearOnlineBox.performClick();
        press(mine.alertDialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(mine.appearOnlineBox.isChecked());
        assertEquals("false", ApiHelper.ChatSettings.getString("user_online"));
    }

    @Test
    public void glassWebAndExtraLifeComeFromTheServer() throws Exception {
        CreateGlassSessionActivity glass = open(R.id.menu_glass_session, CreateGlassSessionActivity.class);
        AppTestSupport.waitFor(() -> glass.qrCodeView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, glass.placeholderView.getVisibility());
        Bitmap qr = ((BitmapDrawable) glass.qrCodeView.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Reads the QR bitmap back with ZXing. The text is Base64 of the nick, the session id and
        // the server's value for that session, separated by spaces.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("ana-am glass-1 " + profile.glass.get("glass-1"), new String(Base64.decode(text, Base64.DEFAULT)));

        WebAccessActivity web = open(R.id.menu_web_access, WebAccessActivity.class);
        // Waits for the server to hand out one web code and for the button to be enabled. The
        // message then shows the server's /web address and that code.
        AppTestSupport.waitFor(() -> profile.webCodes.size() == 1 && web.button.isEnabled());
        assertEquals(web.getString(R.string.web_access_message, server.url() + "/web", profile.webCodes.get(0)), web.messageView.getText().toString());

        GetExtraLifeActivity life = open(R.id.menu_extra_life, GetExtraLifeActivity.class);
        AppTestSupport.waitFor(() -> life.livesView.getText().length() > 0);
        assertEquals(life.getString(R.string.extra_life_count, 0), life.livesView.getText().toString());
        life.button.performClick();
        // Claiming raises the server's count from 0 to 1 and re-enables the button.
        AppTestSupport.waitFor(() -> profile.lives == 1 && life.button.isEnabled());
        assertEquals(life.getString(R.string.extra_life_count, 1), life.livesView.getText().toString());
        life.button.performClick(); // one a day
        AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(life.getString(R.string.extra_life_taken), ShadowToast.getTextOfLatestToast());
        assertEquals(1, profile.lives);

        // Dropping every server session makes the next glass request fail as unauthorised: a toast
        // is shown and no QR code appears.
        server.sessions.clear(); // a session the server no longer knows
        CreateGlassSessionActivity refused = open(R.id.menu_glass_session, CreateGlassSessionActivity.class);
        AppTestSupport.waitFor(() -> refused.getString(R.string.create_glass_sassion_failed_unauth).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, refused.qrCodeView.getVisibility());
    }

    @Test
    public void phoneStateRowAndTheHiddenPanel() throws Exception {
        // The phone-state row clears the disabling setting, marks the request on the controller
        // and pushes the phone_state_fragment onto the back stack.
        main.profileMenu.findViewById(R.id.menu_phone_state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ApiHelper.ChatSettings.getString("DISABLE_PHONE_STATE_PERMISSION"));
        assertTrue(c.phoneStateRequested);
        assertEquals("phone_state_fragment", main.getSupportFragmentManager().getBackStackEntryAt(0).getName());

        View version = main.profileMenu.findViewById(R.id.menu_version);
        // Nine quick taps on the version row do not open the panel.
        for (int i = 0; i < 9; i++) {
            version.performClick();
        }
        // Once 5 s have passed the count starts over, so the tenth tap counts as the first.
        idle(5000); // the taps count for 5 s
        version.performClick();
        assertEquals(View.GONE, main.profileMenu.hiddenPanel.getVisibility());
        // That one tap plus nine more makes ten within the window, which shows the hidden panel.
        for (int i = 0; i < 9; i++) {
            version.performClick();
        }
        assertEquals(View.VISIBLE, main.profileMenu.hiddenPanel.getVisibility());
    }
}
