/*
 * Checks MatchesActivity against a local server where MatchesApi holds poll 7 for ana, with
 * candidates bruno, carla and diego in that order. Each test opens the screen for match id 7 and
 * then waits for a view to appear, because the poll loads asynchronously. The poll's matchesMax
 * field is the number of likes allowed. The tests tie that number to the count text, the hidden
 * match button, the limit button and whether the screen closes at once.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.ip.my.AppTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.chat.client.db.ApiHelper;
import app.controller.AppController;
import stubs.api.ApiServer;
import stubs.api.MatchesApi;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MatchesActivityTest {

    private ApiServer server;
    private MatchesApi.Poll poll;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        AppTestSupport.signIn(server, "ana", "pw", "ana_user");
        // Server accounts for the candidates, so the match dialog can show a full name beside the
        // nick.
        String[][] people = {{"bruno", "Bruno Lima"}, {"carla", "Carla Souza"}, {"diego", "Diego Reis"}};
        for (String[] p : people) {
            ApiServer.Account a = server.addAccount(p[0] + "@x", "pw");
            a.nick = p[0];
            a.name = p[1];
        }
        // Only bruno gets age 30 and a place, which gives the two-line title bruno, 30 / Recife,
        // PE; carla and diego get null and are titled by bare nick.
        poll = MatchesApi.of(server).poll("ana", "7").addCandidate("bruno", 30, "Recife", "PE")
                .addCandidate("carla", null).addCandidate("diego", null);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stop(server);
    }

    /**
     * Opens match 7 with the lifecycle run to resumed; the poll is still loading when this
     * returns, so callers wait for a view.
     */
    private MatchesActivity start() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchesActivity.class)
                .putExtra(MatchesActivity.EXTRA_MATCH_ID, 7L);
        return Robolectric.buildActivity(MatchesActivity.class, intent).setup().get();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** Skip one, like one (the "match!" dialog with the name), then the limit and the empty state. */
    @Test
    public void skipLikeThenEmpty() throws Exception {
        // One like is allowed, so liking carla uses it up.
        poll.matchesMax = 1;
        MatchesActivity a = start();
        waitFor(() -> a.contentView.getVisibility() == View.VISIBLE);
        assertEquals("bruno, 30\nRecife, PE", text(a.titleTextView));
        // indexTextView reads position/total and countTextView reads likes used/allowed, so 0/1
        // means no like has been spent yet.
        assertEquals("1/3", text(a.indexTextView));
        assertEquals("0/1", text(a.countTextView));

        a.skipButton.performClick();
        // Waits for both the new index and the content view coming back, so the title is read only
        // after the next candidate has loaded.
        waitFor(() -> text(a.indexTextView).equals("2/3") && a.contentView.getVisibility() == View.VISIBLE);
        assertEquals("carla", text(a.titleTextView));

        a.matchButton.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Carla Souza", text(dialog.findViewById(R.id.name)));
        assertEquals("carla", text(dialog.findViewById(R.id.nick)));

        // Closing goes on to the third candidate, with the one like allowed used up.
        dialog.findViewById(R.id.btn_close).performClick();
        // attemptCount counts likes sent, here the single like on carla.
        assertEquals(1, a.attemptCount);
        assertEquals("3/3", text(a.indexTextView));
        assertEquals("1/1", text(a.countTextView));
        assertEquals(View.GONE, a.matchButton.getVisibility());
        assertEquals(View.VISIBLE, a.limitButton.getVisibility());

        // Opened again, the screen starts past the answered ones and counts the earlier like.
        MatchesActivity b = start();
        waitFor(() -> b.contentView.getVisibility() == View.VISIBLE);
        assertEquals("3/3 1/1", text(b.indexTextView) + " " + text(b.countTextView));
        assertEquals(View.GONE, b.matchButton.getVisibility());

        // Skipping the last candidate on the first screen leaves none; a new dialog appears, and
        // closing it finishes the screen.
        a.skipButton.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_close).performClick();
        assertTrue(a.isFinishing());
    }

    /** A poll that allows no like clears the channel's pending match state and closes the screen. */
    @Test
    public void noneAllowedClearsStateAndCloses() throws Exception {
        // matchesMax is not set in this test; room1 is made the current channel and given pending
        // match state 1 with data 7.
        AppController.instance.channelId = "room1";
        ApiHelper.ChatSettings.updateMatchState("room1", 1, "7");
        MatchesActivity a = start();
        waitFor(a::isFinishing);
        // Once the screen finishes, the row for room1 must read state 0 with empty data, joined
        // here with a bar.
        assertEquals("0|", DatabaseUtils.stringForQuery(ApiHelper.instance.getReadableDatabase(),
                "SELECT state || '|' || data FROM my_match WHERE id = 'room1'", null));
    }

    /** A failed load shows the error view and the toast; a tap on it loads again. */
    @Test
    public void failedLoadShowsErrorAndRetries() throws Exception {
        poll.matchesMax = 2;
        // The real token is kept so it can be restored before the retry; the wrong token makes the
        // first load fail.
        String token = AppController.instance.apiClient.token;
        AppController.instance.apiClient.token = "expired";
        MatchesActivity a = start();
        waitFor(() -> a.errorView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.loadingView.getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Verifique sua conex"));

        AppController.instance.apiClient.token = token;
        // Clicking the error view loads again, the first candidate shows, and the error view
        // hides.
        a.errorView.performClick();
        waitFor(() -> a.contentView.getVisibility() == View.VISIBLE);
        assertEquals("1/3", text(a.indexTextView));
        assertEquals(View.GONE, a.errorView.getVisibility());
    }
}
