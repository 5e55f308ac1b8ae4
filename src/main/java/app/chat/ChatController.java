package app.chat;

import app.media.AudioPlayer;

/** The chat screen as its bubbles (ChatAttachment) call it: selection, links, profiles and the audio player. */
public interface ChatController {

    boolean isSelected(ChatMessage message);

    boolean isSelectionMode();

    /** Selects (or deselects) the message at this position of the list. */
    void toggleSelection(int position, boolean selected);

    /** The same as toggleSelection, as the contact and document bubbles call it. */
    void selectPosition(int position, boolean selected);

    /** The same as toggleSelection, as the video bubble calls it. */
    void onItemLongClick(int position, boolean selected);

    /** The messages changed: the list is shown again. */
    void refresh();

    void openProfile(String nick);

    void openContact(CharSequence nick);

    void openUrl(String url);

    AudioPlayer.PlaybackManager getPlaybackManager();
}
