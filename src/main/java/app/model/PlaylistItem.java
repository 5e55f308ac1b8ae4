package app.model;

/**
 * An entry of the media library or of a user playlist; playerType tells a recording saved on the
 * server (CLS_SAVED) from a local file (null).
 */
public class PlaylistItem extends MediaItem {

    public PlaylistPlayerType playerType;

    public enum PlaylistPlayerType {
        CLS_SAVED
    }
}
