package app.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every bubble tells of its message. The summary is getText() or, for audio, describe(); the
 * notification label is getPreviewText() or getNotificationText(): each pair falls back on the
 * other, so a bubble overrides one of them.
 */
public interface ChatAttachmentContract {

    default String getText() {
        return describe();
    }

    default String describe() {
        return getText();
    }

    default String getPreviewText() {
        return getNotificationText();
    }

    default String getNotificationText() {
        return getPreviewText();
    }

    default boolean isMedia() {
        return false;
    }

    default boolean isPlayable() {
        return false;
    }

    default boolean isSelectable() {
        return true;
    }

    /** The message as the chat service takes it. */
    JSONObject toJson() throws JSONException;
}
