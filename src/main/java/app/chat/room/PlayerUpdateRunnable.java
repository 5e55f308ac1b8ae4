package app.chat.room;

/** Tells the player's listener, on the thread it is posted to, that the player changed. */
public class PlayerUpdateRunnable implements Runnable {

    public final PlayerUpdateListener listener;

    public PlayerUpdateRunnable(PlayerUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onPlayerUpdate();
    }
}
