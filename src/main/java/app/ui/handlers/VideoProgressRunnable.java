/*
 * Runnable that writes progress to the video activity reached through VideoHostCallback: a
 * recovering or receiving label followed by the text, and the percent.
 */
package app.ui.handlers;

import java.util.Locale;

import tv.ip.aulaam.R;

public class VideoProgressRunnable implements Runnable {

    private final VideoHostCallback owner;

    private final boolean isRecovering;
    private final String text;
    private final int percent;

    public VideoProgressRunnable(VideoHostCallback owner, boolean isRecovering, String text, int percent) {
        this.owner = owner;
        this.isRecovering = isRecovering;
        this.text = text;
        this.percent = percent;
    }

    @Override
    public void run() {
        owner.activity.progressText.setText(String.format(Locale.ENGLISH,"%s: %s",
        owner.activity.getString(isRecovering? R.string.recovering : R.string.receiving), text));
        // Example: percent 42 renders as 42%, because %% yields a literal percent sign;
        // Locale.ENGLISH keeps the digits Western.
        owner.activity.progressPercentText.setText(String.format(Locale.ENGLISH,"%d%%", percent));
    }
}
