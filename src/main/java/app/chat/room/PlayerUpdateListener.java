package app.chat.room;

import app.player.PlayerListener;

/**
 * Follows the shared player (VideoPlayer.listener): told on the main thread, through
 * PlayerUpdateRunnable, each time the player's state or playlist changed.
 */
public interface PlayerUpdateListener extends PlayerListener {

    void onPlayerUpdate();
}
