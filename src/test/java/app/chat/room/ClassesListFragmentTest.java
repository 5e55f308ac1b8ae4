/*
 * Tests of the classes list against the RoomTestSupport stubs: when a load goes to the server and
 * when it is skipped, which activity a tap starts for each list type, and how RoomHostFragment
 * keeps and embeds the list. Fragments are shown in a bare FragmentActivity through show(), which
 * commits at once, so their views exist as soon as it returns. Loads run off the main thread, so
 * each check polls with waitFor. The refresh rules rest on two values: the list's nextRefreshTime
 * cooldown and the "ROOM_DATA_LAST_LOAD_TS_KEY" timestamp stored in ApiHelper.
 */
package app.chat.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitFor;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import app.chat.client.db.ApiHelper;
import stubs.api.Json;
import tv.ip.my.RoomTestSupport;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.MyVideoActivityTest;

/** The classes list: loading with its refresh rules, and what a tap opens for each type. */
@RunWith(RobolectricTestRunner.class)
public class ClassesListFragmentTest {

    /**
     * Stub servers for the test, stopped in tearDown.
     */
    RoomTestSupport t;
    FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        t = new RoomTestSupport(false, -1);
        // A created and resumed activity, so that fragments added to its content view go through
        // their whole lifecycle.
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        t.stop();
    }

    <T extends Fragment> T show(T fragment) {
        // commitNow rather than commit, so the fragment's view is built before this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void classesComeFromTheServerWithTheCooldownAndStalenessRules() throws Exception {
        // List type 1; the stub server starts with one class.
        ClassesListFragment list = show(ClassesListFragment.newInstance(1));
        waitFor(() -> list.classes.size() == 1);
        long now = System.currentTimeMillis();
        // A load that succeeded puts the next allowed refresh more than four minutes ahead.
        assertTrue(list.nextRefreshTime > now + TimeUnit.MINUTES.toMillis(4));
        assertEquals(View.GONE, list.emptyListView.getVisibility());
        // A second class, now only on the server; the loads below show when the list fetches it.
        t.ana.rooms.add(Json.object("id", "t8", "title", "8º ano"));
        // nextRefreshTime is still in the future, so this call does nothing.
        list.loadClasses(); // inside the cooldown: nothing
        list.nextRefreshTime = 0;
        list.loadClasses(); // the stored data is fresh: the cache only
        waitFor(() -> !list.swipeRefresh.isRefreshing());
        // Leaves time for any late server result to arrive before checking that the count stayed
        // at one.
        Thread.sleep(200);
        waitFor(() -> list.classes.size() == 1);
        // Moves the stored last load three hours back, which makes the cached data stale, so this
        // load goes to the server and finds both classes.
        ApiHelper.instance.putString("ROOM_DATA_LAST_LOAD_TS_KEY", Long.toString(now - TimeUnit.HOURS.toMillis(3)));
        list.loadClasses();
        waitFor(() -> list.classes.size() == 2);
        // With the stub's sessions cleared and the stored time reset, the next refresh is expected
        // within two minutes, far sooner than after a successful load.
        t.api.sessions.clear();
        ApiHelper.instance.putString("ROOM_DATA_LAST_LOAD_TS_KEY", "0");
        list.nextRefreshTime = 0;
        list.loadClasses();
        waitFor(() -> list.nextRefreshTime > 0 && list.nextRefreshTime < System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2));
    }

    /**
     * Shows a list of the given type, taps its only row and returns the class of the activity
     * started; each type opens channel "t7".
     */
    String tap(int type) throws Exception {
        ClassesListFragment list = show(ClassesListFragment.newInstance(type));
        waitFor(() -> list.classes.size() == 1);
        list.listView.performItemClick(null, 0, 0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("t7", started.getStringExtra("EXTRA_CHANNEL"));
        return started.getComponent().getClassName();
    }

    @Test
    public void aTapOpensTheClassByTheListsType() throws Exception {
        // Type 1 opens ClassesActivity and type 2 opens ChatRoomActivity.
        assertEquals("tv.ip.my.activities.ClassesActivity", tap(1));
        assertEquals("tv.ip.my.activities.ChatRoomActivity", tap(2));
    }

    /** The classes tab's host keeps its one list when its view is built again. */
    @Test
    public void theTabHostKeepsOneListWhenItsViewIsBuiltAgain() {
        RoomHostFragment tab = show(new RoomHostFragment());
        // Detaching and attaching tears the host's view down and builds it again; it must not add
        // a second list as a child.
        host.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, tab.getChildFragmentManager().getFragments().size());
    }

    /** The video screen's classes tab holds the list in a RoomHostFragment: the only class opens alone there. */
    @Test
    public void theEmbeddedRoomOpensAloneForTheOnlyClassAndClosesWithItsButton() throws Exception {
        // bia is connected before ana enters, so she sees ana's JOIN and PART for #t7.
        RoomTestSupport.Peer bia = t.peer("bia", false);
        MyVideoActivity v = MyVideoActivityTest.enter("live1");
        for (int i = 0; i < v.tabsView.getTabCount(); i++) {
            if (v.tabsView.getTabAt(i).getTag() == MyVideoActivity.TabType.CLASSES) {
                v.tabsView.getTabAt(i).select();
            }
        }
        // The classes tab's list is the activity's listFragment, nested in a RoomHostFragment.
        ClassesListFragment list = (ClassesListFragment) v.listFragment;
        assertTrue(list.getParentFragment() instanceof RoomHostFragment);
        // With a single class, the room opens on its own, without a tap.
        waitFor(() -> list.chatRoomFragment != null && list.chatRoomFragment.isResumed());
        assertEquals(View.VISIBLE, list.chatRoomRoot.getVisibility());
        assertEquals(View.GONE, list.closeButton.getVisibility());
        assertEquals("7º ano A", list.chatRoomLabel.getText().toString());
        // The embedded room has joined the class's channel on the room server.
        bia.await("JOIN #t7");
        list.closeButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(list.chatRoomFragment);
        assertEquals(View.GONE, list.chatRoomRoot.getVisibility());
        // Closing the room also leaves the channel.
        bia.await("PART #t7");
        // A second entry means the class is no longer the only one, so opening it by a tap shows
        // the close button.
        list.classes.add(list.classes.get(0));
        list.listView.performItemClick(null, 0, 0);
        assertNotNull(list.chatRoomFragment);
        assertEquals(View.VISIBLE, list.closeButton.getVisibility());
    }
}
