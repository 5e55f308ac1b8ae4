/*
 * Fixes values that other code reads by code or position. It checks how status codes map to event
 * kinds, and the ordinals of message status and main tabs. It also checks FormatUtils' size text
 * and file paths from a Uri. Last, it checks that Logger and AppLog lines are kept, up to
 * AppLog.MAX_LINES.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.client.common.util.AppLog;
import platform.client.common.util.Event;
import platform.client.common.util.MainTab;

@RunWith(RobolectricTestRunner.class)
public class SharedTypesTest {

    @Test
    public void codesAndOrdinalsMatchWhatTheScreensRead() {
        // ChatPacket matches the "type" code; RoomChatFragment tests fromStatus(status).ordinal()
        // against the raw codes 0 and 8
        assertEquals(ActivityEvent.Kind.LINK, ActivityEvent.Kind.fromStatus(8));
        // For 8 and 5 the ordinal equals the raw code, which is what code comparing ordinals with
        // raw codes relies on.
        assertEquals(8, ActivityEvent.Kind.fromStatus(8).ordinal());
        assertEquals(5, ActivityEvent.Kind.fromStatus(5).ordinal());
        assertEquals(ActivityEvent.Kind.STICKER, ActivityEvent.Kind.fromStatus(13));
        assertEquals(ActivityEvent.Kind.NONE, ActivityEvent.Kind.fromStatus(12));
        assertEquals(ActivityEvent.Kind.NONE, ActivityEvent.Kind.fromStatus(-1));
        // the conversation list reads the status ordinal: 1 failed, 5 read
        assertEquals(1, Event.MessageStatus.FAILED.ordinal());
        assertEquals(5, Event.MessageStatus.READ.ordinal());
        // the saved last tab is read back by MyMainActivity's restore switch: 1 classes, 2 chat
        assertEquals(MainTab.CLASSES, MainTab.values()[1]);
        assertEquals(MainTab.CHAT, MainTab.values()[2]);
        assertEquals(MainTab.EXTRA_TAB, MainTab.values()[4]);
    }

    @Test
    public void formatsSizesAndFilePaths() {
        Locale saved = Locale.getDefault();
        // The US locale makes the decimal separator a point; the finally block restores the old
        // default so other tests keep theirs.
        Locale.setDefault(Locale.US);
        try {
            // Below 1024 the count is shown in B as is. From 1024 up it is shown with one decimal,
            // so 1536/1024 gives "1.5 KB", 5 MiB gives "5.0 MB" and 3<<30 gives "3.0 GB".
            assertEquals("0 B", FormatUtils.formatSize(0));
            assertEquals("1023 B", FormatUtils.formatSize(1023));
            assertEquals("1.0 KB", FormatUtils.formatSize(1024));
            assertEquals("1.5 KB", FormatUtils.formatSize(1536));
            assertEquals("5.0 MB", FormatUtils.formatSize(5L * 1024 * 1024));
            assertEquals("3.0 GB", FormatUtils.formatSize(3L << 30));
        } finally {
            Locale.setDefault(saved);
        }
        // A file Uri gives its decoded path (%20 becomes a space), while an http Uri has no local
        // path and gives null.
        assertEquals("/sdcard/a b.jpg",
                FormatUtils.getPathFromUri(RuntimeEnvironment.getApplication(), Uri.parse("file:///sdcard/a%20b.jpg")));
        assertNull(FormatUtils.getPathFromUri(RuntimeEnvironment.getApplication(), Uri.parse("http://x/y.jpg")));
    }

    @Test
    public void logLinesAreKeptForTheLogScreen() {
        Logger.log("ClassesListFragment", "loadClasses()");
        AppLog.error(new SQLiteException("no such table"));
        List<String> lines = AppLog.getLines();
        // Only the end of each line is checked: the level letter, the tag, then the message.
        // AppLog.error logs under its own tag with the exception's toString.
        assertTrue(lines.get(lines.size() - 2).endsWith(" D/ClassesListFragment: loadClasses()"));
        assertTrue(lines.get(lines.size() - 1).endsWith(" E/AppLog: android.database.sqlite.SQLiteException: no such table"));

        for (int i = 0; i < AppLog.MAX_LINES; i++) {
            Logger.info("T", "line " + i);
        }
        lines = AppLog.getLines();
        assertEquals(AppLog.MAX_LINES, lines.size());
        assertTrue(lines.get(0).endsWith("I/T: line 0"));
    }
}
