package app.core;

/**
 * The media session of a channel (its recording bot).
 */
public class ChannelSession {

    /** The states of the channel's recording bot. */
    public enum RecordingState {
        CLS_STATE_BOT_RECORDING_PAUSED,
        CLS_STATE_BOT_PLAYING_PAUSED
    }
}
