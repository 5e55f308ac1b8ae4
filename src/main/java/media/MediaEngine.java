package media;

/** The media engine of the video screen (its tracks: MediaInfo). The video screen's issue completes it. */
public class MediaEngine {

    /** A track of the playing stream. */
    public static class MediaInfo {
    }
}
