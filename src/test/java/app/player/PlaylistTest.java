package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "yt" JSON's rules: flags, entry forms, where parsing stops, and what a bad text leaves. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void flagsEntriesAndBadText() {
        Playlist p = new Playlist("{\"yt\":{\"f\":13,\"v\":[{\"n\":\"A\",\"u\":\"http://www.youtube.com/watch?v=a1&list=L9\"},"
                + "{\"u\":\"\"},{\"n\":\"B\",\"u\":\"https://youtube.com/playlist?list=L2\",\"d\":5},"
                + "{\"n\":\"bad\",\"u\":\"?x\"},{\"n\":\"C\",\"u\":\"*c3\"}]}}");
        // 13 = shuffled, live, autoplay; no loop
        assertTrue(p.shuffled && p.live && p.autoplay);
        assertFalse(p.loop);
        // a watch link keeps its video even with a list; an empty link is skipped; parsing stops at an unknown prefix
        assertEquals(2, p.items.size());
        assertEquals("@a1", p.items.get(0).url);
        assertFalse(p.items.get(0).isPlaylist);
        assertEquals("$L2", p.items.get(1).url);
        assertTrue(p.items.get(1).isPlaylist);
        assertEquals("L2", p.items.get(1).getId());

        // written back and read again: the same entries and flags
        Playlist again = new Playlist(p.toJson());
        assertEquals("$L2", again.items.get(1).url);
        assertEquals(5, again.items.get(1).startTime);
        assertTrue(again.shuffled && again.live && again.autoplay && !again.loop);

        // a text that is no "yt" JSON leaves the playlist as it was
        p.index = 1;
        p.loadJson("not json");
        p.loadJson("{\"other\":1}");
        assertEquals(2, p.items.size());
        assertEquals(1, p.index);
        p.items.clear();
        assertNull(p.toJson());
        assertNull(p.getCurrent());
    }
}
