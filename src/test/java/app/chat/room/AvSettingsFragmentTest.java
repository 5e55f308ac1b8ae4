/*
 * Robolectric tests that drive the channel screen's audio/video panel and focus setup through real
 * clicks, then check the flags they leave on the shared AppController. Each test enters a channel
 * with MyVideoActivityTest.enter and opens its fragment through the open helper. That helper
 * clicks the screen's button, drains the main looper and looks the fragment up by type. The tests
 * then read the fragment's own views and fields, and the controller's state.
 */
package app.chat.room;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitFor;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.controller.AppController;
import app.model.CallInfo;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;
import tv.ip.my.RoomTestSupport;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.MyVideoActivityTest;

/** The channel screen's audio/video panel and focus setup. */
@RunWith(RobolectricTestRunner.class)
public class AvSettingsFragmentTest {

    /**
     * Room server and API stubs for the test, created fresh for each test and stopped in tearDown.
     */
    private RoomTestSupport t;
    private AppController c;

    @Before
    public void setUp() throws Exception {
        t = new RoomTestSupport(false, -1);
        // A single shared controller; the tests read and set its public flags directly instead of
        // going through the UI.
        c = AppController.instance;
        c.contactsManager.refresh(true);
        // Blocks until the contacts refresh has loaded the class "live1", which focusSetup enters.
        waitFor(() -> c.contactsManager.findClass("live1") != null);
    }

    @After
    public void tearDown() throws Exception {
        t.rooms.stop();
        AppTestSupport.stop(t.api);
    }

    /**
     * Returns the first fragment of the given type once the click has been handled, or null if no
     * such fragment was added.
     */
    private static <T extends Fragment> T open(MyVideoActivity a, int button, Class<T> type) {
        a.findViewById(button).performClick();
        // Runs what the click posted to the main thread, such as the fragment transaction, so the
        // lookup below can find the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** In the owner's channel call: the receive, mic, pip and camera toggles; close. */
    @Test
    public void toggles() throws Exception {
        MyVideoActivity a = MyVideoActivityTest.enter("ana");
        // Set before the panel opens; with it on, the transmit row is expected to be visible.
        c.audioEnabled = true;
        AvSettingsFragment f = open(a, R.id.video_action, AvSettingsFragment.class);
        assertEquals(View.VISIBLE, f.txView.getVisibility());
        f.audioRxButton.performClick();
        f.videoRxButton.performClick();
        f.audioTxButton.performClick();
        f.pipButton.performClick();
        // Each of the four clicks flips one setting: both receive toggles, the mic and pip, so
        // afterwards none is active and the three "off" flags are set.
        assertFalse(c.audioActive || c.videoActive || c.focusSettings.pipEnabled);
        assertTrue(c.audioRxOff && c.videoRxOff && c.micMuted);
        assertTrue(a.isLive());
        // Only the camera toggle changes the activity's live state, and a second click restores
        // it.
        f.videoTxButton.performClick();
        assertFalse(a.isLive());
        assertTrue(c.cameraStopped);
        f.videoTxButton.performClick();
        assertTrue(a.isLive());

        f.getView().findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(f.isAdded());
    }

    /**
     * Row is the child index in the focus list as laid out, so it follows the order the list was
     * filled in.
     */
    private static void tap(FocusSetupFragment f, int row, int id) {
        f.userFocusList.getChildAt(row).findViewById(id).performClick();
    }

    /** Focus: the saved offline user listed first, then the channel's users (its room's); main and pip chosen; saved; then back to the mosaic. */
    @Test
    public void focusSetup() throws Exception {
        // Saved ahead of entering, so "dan" is listed even though he never joins the channel.
        c.focusSettings.save("{\"wf\":{\"list\":[{\"n\":\"dan\"}]}}");
        MyVideoActivity a = MyVideoActivityTest.enter("live1");
        for (String name : new String[]{"bia", "caio"}) {
            t.peer(name, false).send("JOIN #live1");
            waitFor(() -> c.activeChannels.contains(new CallInfo(name)));
        }
        FocusSetupFragment f = open(a, R.id.video_focus, FocusSetupFragment.class);
        assertTrue(f.focusRadio.isChecked());
        // The rows start with the saved user, so row 2 is "bia" and row 3 is "caio".
        assertEquals(4, f.userFocusList.getChildCount());
        tap(f, 2, R.id.main);
        tap(f, 3, R.id.pip);
        tap(f, 3, R.id.main);
        // Choosing main on the row that held pip clears pip: row 3 becomes main in place of row 2,
        // and pipIndex goes back to -1.
        assertEquals(-1, f.pipIndex);
        f.getView().findViewById(R.id.btn_save).performClick();
        // Traced: main moved from bia to caio and pip was cleared, so the saved string is the user
        // list, then "caio", then an empty pip.
        assertEquals("[dan, bia, caio]|caio|", c.focusSettings.focusUsers + "|" + c.focusSettings.mainUser + "|" + c.focusSettings.pipUser);

        f = open(a, R.id.video_focus, FocusSetupFragment.class);
        // Saving in mosaic mode drops the focus user list altogether.
        f.mosaicRadio.setChecked(true);
        f.getView().findViewById(R.id.btn_save).performClick();
        assertTrue(c.focusSettings.focusUsers.isEmpty());
    }
}
