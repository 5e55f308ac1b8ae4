/*
 * Drives MyMediaLibraryListActivity through Robolectric against the API server that AppTestSupport
 * starts. ana's library is seeded with one server media item, one saved recording and one local
 * file registered in the my_media table. setUp reaches the list the way the app does: it clicks
 * the library button on MyPlaylistActivity, launches the activity from the intent that click
 * started, and waits until all three entries are loaded. Each test opens an entry's option dialog
 * with option() and answers the dialog that choice opens with confirm(). It then checks both the
 * activity's lists and the server state held by MediaApi.Library.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.chat.client.db.ApiHelper;
import app.controller.AppController;
import stubs.api.ApiServer;
import stubs.api.MediaApi;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MyMediaLibraryListActivityTest {

    private ApiServer server;
    private MediaApi api;
    private MediaApi.Library library;
    private File local;
    private MyMediaLibraryListActivity a;

    @Before
    public void setUp() throws Exception {
        // tearDown stops this server after each test, so every test starts from a freshly seeded
        // library.
        server = AppTestSupport.startServer();
        AppTestSupport.signIn(server, "ana", "pw", "ana_user");
        api = MediaApi.of(server);
        api.addMedia("ana", "Aula 1", "http://127.0.0.1/a1.mp4");
        api.addSaved("ana", "http://127.0.0.1/r1.mp3", "Gravação", 5000);
        library = api.library("ana");
        local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local.mp4");
        local.createNewFile();
        // Registers the empty file as local media; without this row the list would hold only the
        // two server entries, and the wait for three items below would never finish.
        ApiHelper.instance.getWritableDatabase().execSQL("INSERT INTO my_media (path) VALUES (?)", new Object[]{local.getPath()});
        MyPlaylistActivity playlists = Robolectric.buildActivity(MyPlaylistActivity.class).setup().get();
        playlists.findViewById(R.id.playlist_library).performClick();
        // Building from getNextStartedActivity keeps whatever extras the playlist screen puts into
        // its intent.
        a = Robolectric.buildActivity(MyMediaLibraryListActivity.class, shadowOf(playlists).getNextStartedActivity()).setup().get();
        // Loading is asynchronous, so nothing may read mediaItems before all three entries have
        // arrived.
        waitFor(() -> a.mediaItems.size() == 3);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stop(server);
    }

    /** Taps the entry, picks the option and returns the dialog it opens. */
    private AlertDialog option(int position, int option) {
        // The item click opens a list dialog; clicking one of its items opens the next dialog,
        // which becomes the latest one and is returned.
        a.listView.performItemClick(null, position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the callbacks the positive button posts before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list (newest recording last, scrolled to), a rename, and deleting a saved recording and a local file. */
    @Test
    public void listRenameDelete() throws Exception {
        // Server media come first, then the local file, then the saved recording.
        assertEquals("Aula 1|local.mp4|Gravação", a.mediaItems.get(0).name + "|" + a.mediaItems.get(1).name
                + "|" + a.mediaItems.get(2).name);
        assertEquals(2, a.listView.getSelectedItemPosition());

        AlertDialog rename = option(0, 0);
        ((EditText) shadowOf(rename).getView()).setText("Aula 1 revista");
        confirm(rename);
        waitFor(() -> library.media.get(0).name.equals("Aula 1 revista"));
        assertEquals("Aula 1 revista", a.mediaItems.get(0).name);

        // Option 1 on the recording at position 2 deletes it once confirmed.
        confirm(option(2, 1));
        waitFor(() -> a.mediaItems.size() == 2);
        assertEquals(1, library.media.size());

        // For the local entry at position 1, option 0 leads to the deletion, and no wait follows:
        // the file and its my_media row are already gone once the looper has idled.
        confirm(option(1, 0));
        assertEquals(1, a.mediaItems.size());
        assertEquals(1, a.session.items.size());
        assertFalse(local.exists());
        assertEquals(0, DatabaseUtils.longForQuery(ApiHelper.instance.getReadableDatabase(), "SELECT COUNT(*) FROM my_media", null));
    }

    /** Media the player holds: the delete offers to stop it first; a failed STOP deletes nothing. */
    @Test
    public void playerErrorStopsThenDeletes() throws Exception {
        // Puts the recording into the player for room1, so deleting it needs a STOP first.
        api.play("ana", "room1", "http://127.0.0.1/r1.mp3");
        AlertDialog delete = option(2, 1);
        confirm(delete);
        // The first confirmation is answered by a second dialog, the offer to stop; waiting until
        // it replaces the delete dialog avoids confirming the same dialog twice.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != delete);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> a.mediaItems.size() == 2);
        assertEquals("stopped", library.state);
        assertEquals(1, library.media.size());

        // A media item is stopped and deleted at once; without a session STOP fails and it stays.
        String token = AppController.instance.apiClient.token;
        // The working token is kept aside and put back before the retry, which then succeeds.
        AppController.instance.apiClient.token = "expired";
        confirm(option(0, 1));
        waitFor(() -> "device_id not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, a.mediaItems.size());
        AppController.instance.apiClient.token = token;
        confirm(option(0, 1));
        waitFor(() -> a.mediaItems.size() == 1);
        assertEquals(0, library.media.size());
    }
}
