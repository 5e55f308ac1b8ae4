package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.Normalizer;

import app.chat.client.db.ApiHelper;
import app.controller.AppController;
import stubs.api.ApiServer;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class RegistrationScreensTest {

    /** The main screen opens the profile's completion when the server says it is incomplete; the nick takes the suffix. */
    @Test
    public void myRegistrationRegistersTheNickWithPhoneAndCountry() throws Exception {
        ApiServer server = AppTestSupport.startServer();
        ApiServer.Account account = AppTestSupport.signIn(server, "2019010", "09-10-2010", "lia");
        account.profileIncomplete = true;
        // Another account already holds "tomado-am", so typing "tomado" collides once the suffix
        // is added; the server's nick lookup ignores case.
        server.addAccount("outro", "x").nick = "tomado-am";
        ApiHelper.ChatSettings.setString("DISABLE_PHONE_STATE_PERMISSION", "true");
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        // The main screen starts registration only after the server's reply arrives, so the test
        // polls for the started intent instead of peeking once.
        Intent open = AppTestSupport.waitForValue(() -> shadowOf(main).peekNextStartedActivity());
        assertEquals(MyRegistrationActivity.class.getName(), open.getComponent().getClassName());
        // Built from that intent, so registration receives whatever the main screen put in it.
        MyRegistrationActivity r = Robolectric.buildActivity(MyRegistrationActivity.class, open).setup().get();
        AppTestSupport.waitFor(() -> r.findViewById(R.id.registration_complete_profile_txt).getVisibility() == View.VISIBLE);
        assertTrue(AppController.instance.needsProfile());

        CustomRegistrationActivityTest.type(r, R.id.registration_nick_input, "tomado");
        CustomRegistrationActivityTest.type(r, R.id.registration_name_input, "Lia Souza");
        CustomRegistrationActivityTest.click(r, R.id.registration_submit_btn);
        // Submitting opens a dialog; choosing to show location closes it and stores
        // location_enabled as "true". The register call then fails with a 409, which the activity
        // shows as an alert.
        r.dialog.findViewById(R.id.registration_show_location_btn).performClick();
        assertFalse(r.dialog.isShowing());
        // The alert appears only after the network reply, so the test waits on its message rather
        // than checking right away.
        AppTestSupport.waitFor(() -> r.alert != null && r.getString(R.string.nick_duplicate_message).equals(String.valueOf(shadowOf(r.alert).getMessage())));
        assertEquals("true", ApiHelper.ChatSettings.getString("location_enabled"));

        CustomRegistrationActivityTest.click(r, R.id.registration_submit_btn);
        // On the second submit the phone button is chosen, which reveals the phone row instead of
        // sending the request.
        r.dialog.findViewById(R.id.registration_phone_btn).performClick();
        assertEquals(View.VISIBLE, r.findViewById(R.id.registration_phone_row).getVisibility());
        CustomRegistrationActivityTest.click(r, R.id.registration_country_btn);
        Intent pick = shadowOf(r).getNextStartedActivityForResult().intent;
        MyCountryListActivity countries = Robolectric.buildActivity(MyCountryListActivity.class, pick).setup().get();
        ListView list = countries.findViewById(R.id.country_list);
        // Holds the last index whose code is "BR". It stays 0 if none matches.
        int brazil = 0;
        for (int i = 0; i < countries.adapter.getCount(); i++) {
            if (i > 0) {
                // Each country name must sort at or after the previous one once both are
                // normalized.
                assertTrue(plain(countries.adapter.getItem(i - 1).name).compareTo(plain(countries.adapter.getItem(i).name)) <= 0);
            }
            brazil = countries.adapter.getItem(i).code.equals("BR") ? i : brazil;
        }
        shadowOf(list).performItemClick(brazil);
        assertEquals(Activity.RESULT_OK, shadowOf(countries).getResultCode());
        // Robolectric does not hand results back on its own, so the country screen's result intent
        // is passed to registration by hand.
        shadowOf(r).receiveResult(pick, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        assertEquals("Brasil", ((TextView) r.findViewById(R.id.registration_country_btn)).getText().toString());

        // The third attempt uses a free nick plus a phone number. Hiding location submits the form
        // and finishes the screen.
        CustomRegistrationActivityTest.type(r, R.id.registration_nick_input, "lia_souza");
        CustomRegistrationActivityTest.type(r, R.id.registration_phone_input, "92999990000");
        CustomRegistrationActivityTest.click(r, R.id.registration_submit_btn);
        r.dialog.findViewById(R.id.registration_hide_location_btn).performClick();
        AppTestSupport.waitFor(r::isFinishing);
        assertEquals("lia_souza-am", account.nick);
        assertEquals("lia_souza-am", AppController.instance.apiClient.nickname);
        assertFalse(account.profileIncomplete || AppController.instance.needsProfile());
        assertEquals("92999990000", ApiHelper.instance.getString("api_client_phone"));
        assertEquals("BR", ApiHelper.instance.getString("api_client_country"));
        assertFalse(r.locationSwitch.isChecked());
        AppTestSupport.stop(server);
    }

    /**
     * NFD splits an accented letter into its base letter plus a combining mark. So "Á" compares as
     * "a" followed by a mark and sorts beside "a", not after "z" as its raw code point would.
     */
    private static String plain(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFD).toLowerCase();
    }

    @Test
    public void locationDialogAndMissingPlatform() {
        MyRegistrationActivity r = Robolectric.buildActivity(MyRegistrationActivity.class).setup().get();
        LocationManager manager = (LocationManager) r.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, turning the switch on prompts the user to open the location
        // settings.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        r.locationSwitch.setChecked(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper, so the settings intent is started before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(r).getNextStartedActivity().getAction());
        // setChecked notifies listeners only on a change, so the switch is turned off first to
        // make the prompt appear again.
        r.locationSwitch.setChecked(false);
        r.locationSwitch.setChecked(true);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining turns the switch back off and stores location_enabled as "false".
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(r.locationSwitch.isChecked());
        assertEquals("false", ApiHelper.ChatSettings.getString("location_enabled"));

        MissingPlatform missing = Robolectric.buildActivity(MissingPlatform.class).setup().get();
        assertEquals(missing.getString(R.string.missing_platform_message),
                ((TextView) missing.findViewById(R.id.missing_platform_txt)).getText().toString());
        // The close button finishes the missing-platform screen.
        CustomRegistrationActivityTest.click(missing, R.id.missing_platform_close_btn);
        assertTrue(missing.isFinishing());
    }
}
