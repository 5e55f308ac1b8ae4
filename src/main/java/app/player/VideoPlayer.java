/*
 * Keeps one shared player state: the playlist parsed from playlistJson, the last reported
 * PlayerState, and the busy and ready flags. updatePlaylist applies new playlist text and then
 * loads, hides or holds the video. onStateUpdate takes state reports from the page and either
 * advances to the next item or resets the app's view. playNext moves the playlist index and posts
 * the next video to the main looper. Static helpers map YouTube watch, short and list URLs to
 * one-character prefixes and extract their ids.
 */
package app.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.model.CallInfo;
import app.chat.room.ChatPlayerFragment;
import app.chat.room.PlayerUpdateListener;
import app.chat.room.PlayerUpdateRunnable;
import app.controller.AppController;

import java.util.ArrayList;
import java.util.List;

/**
 * Player state shared with the chat fragments. playlistJson holds the JSON text that Playlist
 * parses, and view and listener are cast to fragment types.
 */
public class VideoPlayer {
    public ItemListener item = null;
    public PlayerListener listener;
    public PlayerCallback view;
    /**
     * Set when updatePlaylist finds queued calls; while it is set hasNext, hasPrevious and
     * getCurrentItem report nothing. It is cleared when playlistJson becomes null.
     */
    public boolean busy = false;
    public String playlistJson = "";
    public Playlist playlist = null;
    /**
     * Only its size is read here, to decide whether updatePlaylist sets busy.
     */
    public List<CallInfo> queue = new ArrayList<>();
    public PlayerState state = PlayerState.UNSTARTED;
    public boolean ready = false;

    public enum PlayerState {
        UNSTARTED(-1), ENDED(0), PLAYING(1), PAUSED(2), BUFFERING(3), CUED(5);
        
        public final int code;

        PlayerState(int code) {
            this.code = code;
        }

        /**
         * Codes with no state, for example 4, map to UNSTARTED.
         */
        public static PlayerState fromCode(int code) {
            PlayerState[] states = values();
            for (PlayerState state : states) {
                if (state.code == code) {
                    return state;
                }
            }
            return UNSTARTED;
        }
    }

    /**
     * Does nothing when there is no view or the fragment has no player fragment.
     */
    public void pause() {
        if (this.view != null) {
            ChatPlayerFragment fragment = (ChatPlayerFragment) this.view;
            if (AppController.debugLogging) {
                Log.d("WYTPLAYERLOG", "pauseVideo()");
            }
            YouTubePlayerFragment player = fragment.playerFragment;
            if (player != null) {
                player.pauseVideo();
            }
        }
    }

    /**
     * ready mirrors muted. Duration, time and volume are not stored, and the listener is
     * notified on the main looper before the state is handled. last is the page's: the item's
     * last video (always for a single video).
     */
    public void onStateUpdate(PlayerState state, int duration, int currentTime, boolean muted, int volume, boolean last) {
        this.state = state;
        this.ready = muted;
        if (this.listener != null) {
            new Handler(Looper.getMainLooper()).post(new PlayerUpdateRunnable((PlayerUpdateListener) this.listener));
        }
        // ENDED with last and a next item advances. Any other ENDED, or UNSTARTED or
        // PAUSED, resets and refreshes. Every other state returns without refreshing.
        switch (state) {
            case ENDED:
                if (last && hasNext()) {
                    playNext();
                    return;
                }
                break;
            case UNSTARTED:
            case PAUSED:
                break;
            default:
                return;
        }
        AppController.instance.resetAndRefresh();
    }

    /**
     * Depends only on busy, the playlist and its loop flag, not on the current index.
     */
    public boolean hasPrevious() {
        return !this.busy && this.playlist != null && this.playlist.loop;
    }

    public boolean hasNext() {
        // With three items, index 0 or 1 gives true and index 2 false; an empty list gives false
        // because index 0 is not below -1.
        return (this.busy || this.playlist == null || this.playlist.index >= this.playlist.items.size() - 1) ? false : true;
    }

    public void playNext() {
        if (hasNext()) {
            Playlist current = this.playlist;
            try {
                // The item being left has its stored position zeroed before the index moves on;
                // any exception here is swallowed, and the next video is still posted.
                if (current.index < current.items.size() - 1) {
                    current.getCurrent().position = 0;
                    current.index++;
                }
            } catch (Exception e) {
            }
            // Posted rather than run, so the index has already moved when NextVideoRunnable asks
            // the fragment for the next video.
            new Handler(Looper.getMainLooper()).post(new NextVideoRunnable(this));
        }
    }

    /** The page's playback time of the current item, in seconds. */
    public void setCurrentVideoTime(int sec) {
        PlaylistItem item = getCurrentItem();
        if (item != null) {
            item.position = sec;
        }
    }

    public PlaylistItem getCurrentItem() {
        if (this.busy || this.playlist == null) {
            return null;
        }
        return this.playlist.getCurrent();
    }

    public void updatePlaylist(String playlistJson) {
        // Proceeds unless both texts are null or they are equal ignoring case; for example "" to
        // null clears the playlist, while "A" to "a" is ignored.
        if ((this.playlistJson != null || playlistJson != null) && (this.playlistJson == null || !this.playlistJson.equalsIgnoreCase(playlistJson))) {
            if (AppController.debugLogging) {
                Log.d("WYTPLAYERLOG", "updatePlaylist: " + playlistJson);
            }
            // Any accepted change resets the state and ready before the new text is applied.
            this.state = PlayerState.UNSTARTED;
            this.ready = false;
            this.playlistJson = playlistJson;
            // Null text drops the playlist: the view is hidden and reset and the app refreshed
            // when a view exists, and the listener is told on the main looper.
            if (this.playlistJson == null) {
                this.busy = false;
                if (this.view != null) {
                    ((ChatPlayerFragment) this.view).hideVideo();
                    ((ChatPlayerFragment) this.view).resetView();
                    AppController.instance.resetAndRefresh();
                }
                this.playlist = null;
                if (this.listener != null) {
                    new Handler(Looper.getMainLooper()).post(new PlayerUpdateRunnable((PlayerUpdateListener) this.listener));
                }
            } else {
                // An existing playlist is reloaded in place, so text that fails to parse early
                // keeps the old items and flags.
                if (this.playlist == null) {
                    this.playlist = new Playlist(playlistJson);
                } else {
                    this.playlist.loadJson(playlistJson);
                }
                // Queued calls make the player busy and nothing loads. Otherwise a loop or live
                // playlist loads its current video when there is one and a view, and any other
                // playlist hides and resets the view.
                if (this.queue.size() > 0) {
                    this.busy = true;
                } else if (this.playlist.loop || this.playlist.live) {
                    if (this.playlist.getCurrent() != null && this.view != null) {
                        ((ChatPlayerFragment) this.view).loadCurrentVideo();
                    }
                } else if (this.view != null) {
                    ((ChatPlayerFragment) this.view).hideVideo();
                    ((ChatPlayerFragment) this.view).resetView();
                    AppController.instance.resetAndRefresh();
                }
            }
        }
    }

    public static boolean isVideoUrl(String url) {
        return (url == null || url.isEmpty() || (!url.startsWith("http://www.youtube.com/watch?v=") && !url.startsWith("https://www.youtube.com/watch?v=") && !url.startsWith("https://youtu.be/") && !isPlaylistUrl(url))) ? false : true;
    }

    /**
     * Needs one of three bases and "list=" anywhere after it; url must not be null, which
     * isVideoUrl checks before calling.
     */
    public static boolean isPlaylistUrl(String url) {
        if (url.startsWith("http://www.youtube.com/") && url.contains("list=")) {
            return true;
        }
        if (url.startsWith("https://www.youtube.com/") && url.contains("list=")) {
            return true;
        }
        if (url.startsWith("https://youtube.com/") && url.contains("list=")) {
            return true;
        }
        return false;
    }

    // Maps a URL base to the one-character prefix stored in playlist entries
    public static String toPrefix(String url) {
        if (isVideoUrl(url)) {
            if (url.startsWith("http://www.youtube.com/watch?v=")) {
                return "@";
            }
            if (url.startsWith("https://www.youtube.com/watch?v=")) {
                return "!";
            }
            if (url.startsWith("https://youtu.be/")) {
                return "*";
            }
            if (url.startsWith("http://www.youtube.com/")) {
                return "#";
            }
            if (url.startsWith("https://www.youtube.com/")) {
                return "$";
            }
            if (url.startsWith("https://youtube.com/")) {
                return "$";
            }
            return "";
        }
        return "";
    }

    // Inverse of toPrefix: expands a prefix back to its URL base
    public static String fromPrefix(String prefix) {
        // An unknown prefix gives "", so Playlist keeps just the text after the first character as
        // the URL.
        if (prefix.equalsIgnoreCase("@")) {
            return "http://www.youtube.com/watch?v=";
        }
        if (prefix.equalsIgnoreCase("!")) {
            return "https://www.youtube.com/watch?v=";
        }
        if (prefix.equalsIgnoreCase("*")) {
            return "https://youtu.be/";
        }
        if (prefix.equalsIgnoreCase("#")) {
            return "http://www.youtube.com/";
        }
        if (prefix.equalsIgnoreCase("$")) {
            return "https://www.youtube.com/";
        }
        return "";
    }

    public static String extractId(String url) {
        if (isVideoUrl(url)) {
            Uri uri = Uri.parse(url);
            String prefix = toPrefix(url);
            if (prefix.equalsIgnoreCase("@") || prefix.equalsIgnoreCase("!")) {
                try {
                    String id = uri.getQueryParameter("v");
                    if (id != null && !id.isEmpty()) {
                        return id;
                    }
                } catch (Exception e) {
                }
            } else if (prefix.equalsIgnoreCase("*")) {
                try {
                    String id2 = uri.getPathSegments().get(0);
                    if (id2 != null && !id2.isEmpty()) {
                        return id2;
                    }
                } catch (Exception e) {
                }
            } else if (prefix.equalsIgnoreCase("#") || prefix.equalsIgnoreCase("$")) {
                try {
                    String id3 = uri.getQueryParameter("list");
                    if (id3 != null && !id3.isEmpty()) {
                        return id3;
                    }
                } catch (Exception e) {
                }
            }
        }
        return "";
    }
}
