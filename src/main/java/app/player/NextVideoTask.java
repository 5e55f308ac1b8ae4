/*
 * Casts the player's view to ChatPlayerFragment and shows the next video, so that view must be
 * that fragment type.
 */
package app.player;

import app.chat.room.ChatPlayerFragment;

public class NextVideoTask implements Runnable {
    public final VideoPlayer player;

    public NextVideoTask(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((ChatPlayerFragment) this.player.view).showNextVideo();
    }
}
