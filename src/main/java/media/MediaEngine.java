package media;

/** The media engine of the video screen; the screen names its tracks (MediaInfo) and keeps the one chosen (setTrack). */
public class MediaEngine {

    /** A track of the playing stream. */
    public static class MediaInfo {
    }
}
