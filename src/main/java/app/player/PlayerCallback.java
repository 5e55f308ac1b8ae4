/*
 * Marker type for VideoPlayer.view; the player casts it to ChatPlayerFragment.
 */
package app.player;

public interface PlayerCallback {
}
