/*
 * Checks several screens opened from the main screen, plus the permission request, against a local
 * ApiServer that each test starts and signs into. The screens covered are the followed-user
 * picker, the paged user search, the log view, channel creation and push registration. setUp also
 * seeds three local users, and the picker's counts depend on them. Every screen goes through open,
 * which aims the intent at the screen class and runs the lifecycle to resumed. Results that depend
 * on the server or on posted work are awaited with AppTestSupport.waitFor or by idling the main
 * looper, not asserted right away.
 */
package tv.ip.my.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.chat.client.db.ApiHelper;
import platform.client.common.activities.PlayServicesTask;
import platform.client.common.util.AppLog;
import stubs.api.ApiServer;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;
import tv.ip.permission.dispatch.MainThreadDispatcher;

/** The screens the main screen opens, and the permission request, the bus and the push registration. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPartsTest {

    /**
     * Rebuilt for every test in setUp and stopped in tearDown, so no test sees another's accounts.
     */
    ApiServer server;
    ApiServer.Account ana;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // Each test starts signed in as this account; logChannelAndPushToken later reads its
        // deviceToken once push registration has reached the server.
        ana = AppTestSupport.signIn(server, "12345678909", "01-02-2003", "ana-am");
        // Three local users: bia and caio have following = 1 and davi has 0, so a followed-user
        // list holds two rows; caio's name is NULL.
        ApiHelper.instance.getWritableDatabase().execSQL("INSERT INTO my_user (nick, name, following) VALUES ('bia', 'Bia', 1), ('caio', NULL, 1), ('davi', NULL, 0)");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stop(server);
    }

    /**
     * Sets the intent's component to the requested class, then runs create, start and resume
     * through setup() and returns the live activity, so callers only supply extras.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    @Test
    public void userListPicksOneOrSeveralFollowedUsers() {
        // With EXTRA_TYPE 1 and ACTION_CHOSE the list is expected to show only the two followed
        // users from setUp, leaving davi out.
        MyUserListActivity one = open(MyUserListActivity.class, new Intent().putExtra("EXTRA_TYPE", 1).putExtra("ACTION_CHOSE", true));
        assertEquals(2, one.listView.getAdapter().getCount());
        // Clicking the first row picks bia, and the result intent must carry both her nick and her
        // name.
        shadowOf(one.listView).performItemClick(0);
        assertEquals("bia", shadowOf(one).getResultIntent().getStringExtra("nick"));
        assertEquals("Bia", shadowOf(one).getResultIntent().getStringExtra("name"));

        // ACTION_CHOSE_MULTIPLE gives checkable rows confirmed by btn_confirm; the chosen nicks
        // come back in row order as one JSON array string under users.
        MyUserListActivity several = open(MyUserListActivity.class, new Intent().putExtra("EXTRA_TYPE", 1).putExtra("ACTION_CHOSE_MULTIPLE", true));
        several.listView.setItemChecked(0, true);
        several.listView.setItemChecked(1, true);
        several.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(several).getResultCode());
        assertEquals("[\"bia\",\"caio\"]", shadowOf(several).getResultIntent().getStringExtra("users"));
    }

    @Test
    public void userSearchPagesThroughTheServersUsersAndSaysWhenNoneMatch() throws Exception {
        // Twenty-five server accounts with nicks aluno00-am to aluno24-am, all lower case, while
        // the query below is typed in upper case.
        for (int i = 0; i < 25; i++) {
            server.addAccount("login" + i, "x").nick = String.format("aluno%02d-am", i);
        }
        MySearchUserList search = open(MySearchUserList.class, new Intent());
        search.searchField.setText("ALUNO");
        // The IME search action starts the query, just as the keyboard's search key would.
        search.searchField.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // The first reply is expected to hold twenty of the twenty-five matches.
        AppTestSupport.waitFor(() -> search.users.size() == 20);
        search.resultsView.setSelection(19); // the end of the list asks for the next page
        // Polls at most 200 times, sleeping 10 ms and advancing the main looper by 20 ms each
        // time, so the second page's reply and its UI update can both land; it stops as soon as
        // all 25 are in.
        for (int i = 0; i < 200 && search.users.size() < 25; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertEquals(25, search.users.size());
        // After two pages have loaded, page reads 1 and the progress bar is hidden again.
        assertEquals(1, search.page);
        assertEquals(View.GONE, search.progressBar.getVisibility());

        // A term that no nick contains replaces the results and must show the empty state with the
        // no-result string.
        search.search("ninguém");
        AppTestSupport.waitFor(() -> search.emptyStateView.getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.search_view_no_result), search.emptyStateText.getText().toString());
    }

    @Test
    public void logChannelAndPushToken() throws Exception {
        // The line is logged before LogActivity opens, and the screen must show it in I/Test:
        // form.
        AppLog.add("I", "Test", "uma linha");
        LogActivity log = open(LogActivity.class, new Intent());
        assertTrue(log.logView.getText().toString().contains("I/Test: uma linha"));

        MyCreateChannelActivity create = open(MyCreateChannelActivity.class, new Intent());
        // The name input's parent holds the create control as its second child, and that control
        // is clicked by position.
        create.nameInput.setText("sala-1");
        ((android.view.ViewGroup) create.nameInput.getParent()).getChildAt(1).performClick();
        // Creating the channel opens MyVideoActivity with the typed name as EXTRA_CHANNEL.
        Intent channel = shadowOf(create).getNextStartedActivity();
        assertEquals(MyVideoActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("sala-1", channel.getStringExtra("EXTRA_CHANNEL"));

        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        // PlayServicesTask runs against the main screen; the test waits until the server has a
        // device token for ana, then checks that it equals the one stored locally under
        // device_token.
        new PlayServicesTask(main).run();
        AppTestSupport.waitFor(() -> ana.deviceToken != null);
        assertEquals(ApiHelper.instance.getString("device_token"), ana.deviceToken);
    }

    @Test
    public void permissionRequestAnswersThroughTheBus() throws Exception {
        // Records every listener call in order, so later checks cover both which answers came and
        // how many.
        List<String> answers = new ArrayList<>();
        PermissionListener listener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                answers.add("granted");
            }

            @Override
            public void onPermissionDenied(ArrayList<String> denied) {
                answers.add("denied " + denied);
            }
        };
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // CAMERA is not granted yet, so check() is expected to start the permission screen rather
        // than answer at once.
        new Permission(host).setPermissionListener(listener).setPermissions(Manifest.permission.CAMERA)
                .setDeniedMessage("sem câmera").setGotoSettingButton(true).check();
        Intent ask = shadowOf(host).getNextStartedActivity();
        // The started intent is replayed into a real PermissionActivity so that its result
        // handling can be driven by hand.
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // Request code 10 with PERMISSION_DENIED (-1) for CAMERA: with setGotoSettingButton(true)
        // the denied message is shown in a dialog and the listener has not been told yet.
        screen.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("sem câmera", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(answers.isEmpty());
        // The negative button ends the flow; the denial reaches the listener only after the main
        // looper runs, and the permission screen is left finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[denied [android.permission.CAMERA]]", answers.toString());
        assertTrue(screen.isFinishing());

        // Once CAMERA is granted, check() answers granted right away without idling the looper,
        // and this becomes the second recorded answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new Permission(host).setPermissionListener(listener).setPermissions(Manifest.permission.CAMERA).check();
        assertEquals("granted", answers.get(1));

        // post is called from a worker thread, and join makes sure the post has happened before
        // the looper is idled below.
        Thread poster = new Thread(() -> MainThreadDispatcher.getInstance().post(new Permission.Result(99, new ArrayList<>())));
        poster.start();
        poster.join();
        shadowOf(Looper.getMainLooper()).idle(); // delivered on the main thread, to no request of that id
        // No listener call follows the stray result, so the count stays at the two earlier
        // answers.
        assertEquals(2, answers.size());
    }
}
