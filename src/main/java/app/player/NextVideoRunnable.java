/*
 * Posted to the main looper by VideoPlayer.playNext; casts the player's view to ChatPlayerFragment
 * and shows the next video.
 */
package app.player;

import app.chat.room.ChatPlayerFragment;

public class NextVideoRunnable implements Runnable {
    public final VideoPlayer player;

    public NextVideoRunnable(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((ChatPlayerFragment) this.player.view).showNextVideo();
    }
}
