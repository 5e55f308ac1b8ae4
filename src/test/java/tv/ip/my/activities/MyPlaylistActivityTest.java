/*
 * Drives MyPlaylistActivity through Robolectric against the API server AppTestSupport starts.
 * ana's library is seeded with one media item and one saved recording, and there are no playlists
 * yet. The tests press the screen's buttons, answer the dialogs they open, and then wait for
 * server calls to finish. They check both the activity's fields (playlist, playlistNames,
 * mediaItems, emptyView) and the server's MediaApi.Playlist objects. dialog() serves name prompts
 * and plain confirmations, add() picks an entry from the library dialog, and itemOption() opens an
 * item's menu.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;
import stubs.api.MediaApi;
import tv.ip.aulaam.R;
import tv.ip.my.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MyPlaylistActivityTest {

    private ApiServer server;
    private MediaApi.Library library;
    private MyPlaylistActivity a;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        AppTestSupport.signIn(server, "ana", "pw", "ana_user");
        MediaApi api = MediaApi.of(server);
        api.addMedia("ana", "Aula 1", "http://127.0.0.1/a1.mp4");
        api.addSaved("ana", "http://127.0.0.1/r1.mp3", "Gravação", 5000);
        library = api.library("ana");
        a = Robolectric.buildActivity(MyPlaylistActivity.class).setup().get();
        // With no playlists the empty view shows once loading ends, and the tests start only after
        // that.
        waitFor(() -> a.emptyView.getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stop(server);
    }

    /** Clicks the button, then types the name into the dialog it opens (null: no text box) and confirms. */
    private void dialog(int button, String text) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(button).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once when the click opened no new dialog, rather than typing into and
        // confirming an older one.
        assertNotSame(before, d);
        if (text != null) {
            ((EditText) shadowOf(d).getView()).setText(text);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the handlers the positive button posts run before the caller waits or asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the item's dialog and picks the option (0 play, 1 rename, 2 remove). */
    private AlertDialog itemOption(int position, int option) {
        a.listView.performItemClick(null, position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Create, rename, then delete a playlist; a blank name is refused and the list reloads. */
    @Test
    public void createRenameDelete() throws Exception {
        dialog(R.id.playlist_new, "Favoritas");
        // playlist turns non-null once the created playlist is loaded as the current one.
        waitFor(() -> a.playlist != null);
        assertEquals("Favoritas", library.playlists.get(0).name);

        dialog(R.id.playlist_rename, "Estudo");
        waitFor(() -> "Estudo".equals(a.playlistNames.getItem(0)));
        assertEquals("Estudo", library.playlists.get(0).name);

        // A single space counts as blank, and the server keeps its one playlist.
        dialog(R.id.playlist_new, " ");
        waitFor(() -> "name invalid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, library.playlists.size());

        // Delete only asks for confirmation, so no text is typed.
        dialog(R.id.playlist_delete, null);
        waitFor(() -> a.playlist == null);
        assertEquals(0, library.playlists.size());
        assertEquals(0, a.playlistNames.getCount());
    }

    /** Picks entry "which" of the library in the add dialog. */
    private void add(int which) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.playlist_add_item).performClick();
        // Unlike dialog(), this waits, because the library dialog appears only some time after the
        // click.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    /** Add two entries of the library, rename one, add one again (refused), remove both. */
    @Test
    public void addRenameRemoveItems() throws Exception {
        dialog(R.id.playlist_new, "Favoritas");
        waitFor(() -> a.playlist != null);
        // Kept as a reference so later checks read the server's item list directly.
        MediaApi.Playlist onServer = library.playlists.get(0);
        // Library entry 1 is the recording: added first, it stays at position 0, ahead of Aula 1.
        add(1);
        waitFor(() -> a.mediaItems.size() == 1);
        add(0);
        waitFor(() -> a.mediaItems.size() == 2);
        assertEquals("Gravação", a.mediaItems.get(0).name);
        assertEquals(View.GONE, a.emptyView.getVisibility());

        AlertDialog rename = itemOption(1, 1);
        ((EditText) shadowOf(rename).getView()).setText("Aula 1 revista");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The local list changes as soon as the looper idles, while the server copy changes later
        // and has to be waited for.
        assertEquals("Aula 1 revista", a.mediaItems.get(1).name);
        waitFor(() -> onServer.items.get(1).name.equals("Aula 1 revista"));

        MediaApi.Media first = onServer.items.get(0);
        // The duplicate refusal reloads the playlist into a new object, which the wait detects by
        // reference.
        Object shown = a.playlist;
        add(0);
        waitFor(() -> "media duplicate".equals(ShadowToast.getTextOfLatestToast()) && a.playlist != shown);
        assertEquals(2, onServer.items.size());

        // Option 2 removes the item without a confirmation dialog; removing Gravação leaves the
        // renamed item in place.
        itemOption(0, 2);
        waitFor(() -> a.mediaItems.size() == 1 && onServer.items.size() == 1);
        assertEquals("Aula 1 revista", a.playlist.getMediaList().get(0).name);
        assertEquals(false, onServer.items.contains(first));
        itemOption(0, 2);
        waitFor(() -> a.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(0, onServer.items.size());
    }
}
