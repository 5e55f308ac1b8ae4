package app.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.io.IOException;
import java.util.Locale;

import app.chat.ChatMessage;
import tv.ip.aulaam.R;

/**
 * Plays an audio message's local file with the platform's MediaPlayer and shows how far it is on
 * the bubble it is bound to (the seek bar, the play/pause button, the time). A chat screen has one
 * PlaybackManager, which keeps the one player that plays.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener {

    /** The chat screen's player: one message plays at a time. */
    public static class PlaybackManager {

        AudioPlayer player;

        public AudioPlayer getPlayer() {
            return player;
        }

        /** Plays the message from where it was paused, after stopping any other one. */
        public void play(ChatMessage message, ChatMessage.ViewHolder holder) {
            if (player != null && player.message.id != message.id) {
                stop(player.message, null);
            }
            if (player == null) {
                player = new AudioPlayer(message);
            }
            player.bind(message, holder.progressBar, holder.playButton, holder.durationText);
            player.start();
        }

        public void pause(ChatMessage message, ChatMessage.ViewHolder holder) {
            if (player != null && player.message.id == message.id) {
                player.pause();
            }
        }

        /** Stops and releases the message's player; the message is ready to play from the start. */
        public void stop(ChatMessage message, ChatMessage.ViewHolder holder) {
            if (player != null && player.message.id == message.id) {
                player.release();
                player = null;
            }
            message.playState = 1;
            message.progress = 0;
        }
    }

    public final ChatMessage message;
    MediaPlayer mediaPlayer;
    AppCompatSeekBar progressBar;
    ImageButton playButton;
    TextView durationText;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            show();
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                handler.postDelayed(this, 250);
            }
        }
    };

    public AudioPlayer(ChatMessage message) {
        this.message = message;
    }

    /** Shows the player on these views when they show its message; views now showing another message are let go. */
    public void bind(ChatMessage shown, AppCompatSeekBar progressBar, ImageButton playButton, TextView durationText) {
        if (shown.id == message.id) {
            this.progressBar = progressBar;
            this.playButton = playButton;
            this.durationText = durationText;
            show();
        } else if (playButton == this.playButton) {
            this.progressBar = null;
            this.playButton = null;
            this.durationText = null;
        }
    }

    void start() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setDataSource(message.filePath);
                mediaPlayer.prepare();
                mediaPlayer.seekTo(message.progress);
            }
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.e("AudioPlayer", "cannot play " + message.filePath, e);
            release();
            message.playState = 1;
        }
        handler.post(tick);
    }

    void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            message.progress = mediaPlayer.getCurrentPosition();
        }
        show();
    }

    void release() {
        handler.removeCallbacks(tick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        message.playState = 1;
        message.progress = 0;
        release();
        show();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    void show() {
        int position = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : message.progress;
        if (progressBar != null) {
            progressBar.setMax(mediaPlayer != null ? mediaPlayer.getDuration() : (int) (message.duration * 1000));
            progressBar.setProgress(position);
        }
        if (playButton != null) {
            playButton.setImageResource(isPlaying() ? R.drawable.ic_pause_36dp : R.drawable.ic_play_36dp);
        }
        if (durationText != null) {
            int seconds = position / 1000;
            durationText.setText(String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
        }
    }
}
