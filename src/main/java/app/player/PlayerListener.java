/*
 * Marker type for VideoPlayer.listener, cast to PlayerUpdateListener when updates are posted.
 */
package app.player;

public interface PlayerListener {
}
