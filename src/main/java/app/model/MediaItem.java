package app.model;

import android.content.Context;

/**
 * An entry of a media list: a recording of the media library (id, name, path) or a video of a
 * playlist (title, url made of a one-character source prefix and the video id, start time). The
 * entries with a menu override the menu methods.
 */
public class MediaItem {

    public String id;
    public String name;
    public String path;
    public String title;
    public String url;
    public String thumbnail;
    public int startTime;

    /** The video id: the url without its one-character prefix ("" when there is no url). */
    public String getVideoId() {
        return (url == null || url.isEmpty()) ? "" : url.substring(1);
    }

    public String[] getMenuItems() {
        return new String[0];
    }

    public boolean isMenuEnabled() {
        return false;
    }

    public void onMenuItemSelected(Context context, int position) {
    }
}
