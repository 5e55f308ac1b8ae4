/*
 * Checks that the controller's session, accepted terms and server settings, once stored, are read
 * back by a newly created Application; that it tracks the activity in front; and its static count,
 * duration, day-start, file and cache helpers. restart() builds a second TestMyApplication over
 * the running app's base context, so it sees the same stored files and preferences. It then runs
 * onCreate, which replaces AppController.instance. The first test writes state through one
 * controller instance and checks it through the next, then clears the session and checks a third.
 */
package app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Calendar;

import app.chat.client.db.ApiHelper;
import tv.ip.my.MyApplication;
import tv.ip.my.TestMyApplication;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    /** A new Application instance on the same stored data, as when the app's process starts again. */
    private static AppController restart() {
        // TestMyApplication puts SoLoader in test mode before Fresco starts.
        Application app = new TestMyApplication();
        // Application.attach is the framework method that gives an Application its base Context;
        // calling it reflectively with the running app's context shares that app's storage.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        // Dropping the static helper makes onCreate build a new one, as a fresh process would.
        ApiHelper.instance = null;
        app.onCreate();
        // Proves onCreate bound a new controller to this application rather than leaving the old
        // instance in place.
        assertSame(app, AppController.instance.application);
        return AppController.instance;
    }

    @Test
    public void sessionTermsAndServerSettingsSurviveARestart() {
        // TestMyApplication extends MyApplication, so the runner's application passes this check.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        AppController first = AppController.instance;
        assertSame(RuntimeEnvironment.getApplication(), first.application);
        assertFalse(first.isReadyForChat());
        assertTrue(first.isHidden());
        assertEquals("aulaam-sip.streaming.example", first.getServerHost());
        assertEquals(AppConfig.DEFAULT_PORT, first.getServerPort());

        // what the login screen stores: the session, then the terms; the settings dialog: the server
        first.session.apiClient = new ApiClient("tok", "01-02-2003", "12345678909", "", "", false, true);
        // After this call the controller is ready for chat, but isHidden stays true until the
        // restart below turns it false.
        first.apiClient.setLoggedIn(true, true);
        assertTrue(first.isReadyForChat());
        assertTrue(first.isHidden());
        first.apiClient.setNickname("ana-am", true);
        // The terms version is written straight into ApiHelper under this key; the restart checks
        // it is read back unchanged.
        ApiHelper.instance.putString("accepted_terms_version", "3");
        ApiHelper.ChatSettings.setString("sip_server", "127.0.0.1");
        // The port is saved as the string "5062" and getServerPort gives back the int 5062.
        ApiHelper.ChatSettings.setString("irm_server_port_key", "5062");

        AppController second = restart();
        assertNotSame(first, second);
        assertTrue(second.isSessionReady());
        assertTrue(second.isReadyForChat());
        assertFalse(second.isHidden());
        assertEquals("ana-am", second.config.currentUser.userId);
        assertEquals("3", ApiHelper.instance.getString("accepted_terms_version"));
        assertEquals("127.0.0.1", second.getServerHost());
        assertEquals(5062, second.getServerPort());
        // the dialog's last choice is the saved server, the first one is built from the domain
        assertEquals("127.0.0.1", second.config.getServerName(second.config.servers.size() - 1));
        assertEquals("aulaam-sip.streaming.example", second.config.getServerName(0));
        assertTrue(second.audioEnabled);

        // With the session cleared, the next start is hidden again and has audio off.
        second.apiClient.clearSession();
        AppController third = restart();
        assertFalse(third.isSessionReady());
        assertTrue(third.isHidden());
        assertFalse(third.audioEnabled);
    }

    @Test
    public void theScreenInFrontIsTracked() {
        // setup() runs create, start and resume, and the controller's activity field points at the
        // resumed screen; pausing sets it back to null.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertSame(screen.get(), AppController.instance.activity);
        screen.pause();
        assertNull(AppController.instance.activity);
    }

    @Test
    public void helpers() throws Exception {
        // With the compact flag, 999 stays as digits and 1599 gives "1.5K", so the fraction is cut
        // rather than rounded (1.599 becomes 1.5). 2000 gives "2K" with no ".0". 1250000 gives
        // "1.2M". Without the flag, 1500 stays "1500".
        assertEquals("999", AppController.formatCount(999, true));
        assertEquals("1500", AppController.formatCount(1500, false));
        assertEquals("1.5K", AppController.formatCount(1599, true));
        assertEquals("2K", AppController.formatCount(2000, true));
        assertEquals("1.2M", AppController.formatCount(1250000, true));
        // 65000 ms is 65 s, giving "1:05"; 3665000 ms is 1 h 1 min 5 s, giving "1:01:05". The true
        // flag forces the hour field, giving "0:01:05".
        assertEquals("1:05", AppController.formatDuration(65000, false));
        assertEquals("1:01:05", AppController.formatDuration(3665000, false));
        assertEquals("0:01:05", AppController.formatDuration(65000, true));

        Calendar noon = Calendar.getInstance();
        noon.set(2024, Calendar.MARCH, 5, 12, 30, 15);
        Calendar midnight = Calendar.getInstance();
        // startOfDay takes a time at 12:30:15 back to midnight of the same day in the default time
        // zone.
        midnight.setTimeInMillis(AppController.startOfDay(noon.getTimeInMillis()));
        assertEquals(5, midnight.get(Calendar.DAY_OF_MONTH));
        // None of these fields is negative, so a zero sum means all four are zero.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE)
                + midnight.get(Calendar.SECOND) + midnight.get(Calendar.MILLISECOND));

        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a/b");
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "f").createNewFile());
        // Deleting the parent must also remove the non-empty folder b and its file f.
        AppController.deleteRecursive(dir.getParentFile());
        assertFalse(dir.getParentFile().exists());
        // There is no assertion here; the test only requires the call to complete without
        // throwing.
        AppController.clearImageCaches(); // the clear-cache job's next step: the image caches
    }
}
