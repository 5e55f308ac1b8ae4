package app.session;

/**
 * The actions a media session (player or recorder) is asked to perform.
 */
public enum ConnectionAction {
    PAUSE,
    RESUME,
    STOP
}
