package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the user's playlists: its id and name on the server and its media items, in order.
 */
public class MediaPlaylist {

    public String id;
    public String name;
    private List<PlaylistItem> mediaList = new ArrayList<PlaylistItem>();

    public List<PlaylistItem> getMediaList() {
        return mediaList;
    }

    /** Keeps a copy of the list. */
    public void setMediaList(List<PlaylistItem> mediaList) {
        this.mediaList = new ArrayList<PlaylistItem>(mediaList);
    }
}
