/*
 * Parses a playlist from JSON text shaped as
 * {"yt":{"f":flags,"v":[{"n":title,"u":url,"d":start}]}} into items and four flags, and writes the
 * same shape back. Each item's url is kept as a one-character prefix plus a video or list id,
 * built with VideoPlayer's prefix helpers, so full URLs and prefixed short forms both load. index
 * points at the current item; VideoPlayer advances it and reads it through getCurrent.
 */
package app.player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlist {
    public int index;
    public List<PlaylistItem> items = new ArrayList<>();
    public boolean loop;
    public boolean shuffled;
    public boolean live;
    public boolean autoplay;

    /**
     * Returns null when index is past the end; for example an empty list with index 0 gives null.
     */
    public PlaylistItem getCurrent() {
        if (this.items.size() <= this.index) {
            return null;
        }
        return this.items.get(this.index);
    }

    /**
     * The flags are cleared before loading, so invalid JSON leaves all four false and the list
     * empty.
     */
    public Playlist(String json) {
        this.loop = false;
        this.shuffled = false;
        this.live = false;
        this.autoplay = false;
        loadJson(json);
    }

    /**
     * Invalid JSON or a missing "yt" object returns early and leaves items, flags and index
     * untouched.
     */
    public void loadJson(String json) {
        long flags;
        JSONObject obj;
        JSONArray arr;
        String url;
        String prefix;
        String id;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            obj = null;
        }
        if (obj == null) {
            return;
        }
        JSONObject yt = obj.optJSONObject("yt");
        if (yt == null) {
            return;
        }
        // Bit 1 is shuffled, 2 loop, 4 live and 8 autoplay; for example f=10 sets loop and
        // autoplay only.
        flags = yt.optLong("f");
        this.shuffled = (1 & flags) != 0;
        this.loop = (2 & flags) != 0;
        this.live = (4 & flags) != 0;
        this.autoplay = (flags & 8) != 0;
        arr = yt.optJSONArray("v");
        // Items are cleared before entries are read, so a load that stops early keeps only the
        // entries read so far.
        this.items.clear();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null && !(url = item.optString("u", "")).isEmpty()) {
                    boolean isPlaylist = false;
                    if (VideoPlayer.isVideoUrl(url)) {
                        prefix = VideoPlayer.toPrefix(url);
                    } else {
                        prefix = url.substring(0, 1);
                        url = VideoPlayer.fromPrefix(prefix).concat(url.substring(1));
                    }
                    id = VideoPlayer.extractId(url);
                    // An entry that yields no id or prefix ends loading at once: later entries are
                    // not read and index keeps its previous value.
                    if (!id.isEmpty() && !prefix.isEmpty()) {
                        // Only the "#" and "$" prefixes, the bare-site bases, mark a list rather
                        // than a single video.
                        if (!prefix.equalsIgnoreCase("#") && !prefix.equalsIgnoreCase("$")) {
                            isPlaylist = false;
                        } else {
                            isPlaylist = true;
                        }
                        PlaylistItem playlistItem = new PlaylistItem(item.optString("n"), prefix.concat(id), isPlaylist);
                        playlistItem.startTime = item.optInt("d", 0);
                        this.items.add(playlistItem);
                    } else {
                        return;
                    }
                }
            }
        }
        // index goes back to the first item only after every entry has been read.
        this.index = 0;
    }

    /**
     * Writes items through getUrl, so a list item such as "$PL1" is written as
     * "$playlist?list=PL1", which loadJson expands and parses back to the same item. Returns null
     * when no item could be written.
     */
    public String toJson() {
        try {
            JSONArray arr = new JSONArray();
            for (PlaylistItem item : this.items) {
                try {
                    JSONObject playlistItem = new JSONObject();
                    playlistItem.put("n", item.title);
                    playlistItem.put("u", item.getUrl());
                    playlistItem.put("d", item.startTime);
                    arr.put(playlistItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (arr.length() == 0) {
                return null;
            }
            JSONObject yt = new JSONObject();
            yt.put("v", arr);
            // Flags are rebuilt from the booleans with the same bits loadJson reads.
            long flags = 0;
            if (this.shuffled) {
                flags = 0 | 1;
            }
            if (this.loop) {
                flags |= 2;
            }
            if (this.live) {
                flags |= 4;
            }
            if (this.autoplay) {
                flags |= 8;
            }
            yt.put("f", flags);
            JSONObject obj2 = new JSONObject();
            obj2.put("yt", yt);
            return obj2.toString();
        } catch (JSONException e2) {
            e2.printStackTrace();
            return null;
        }
    }
}
