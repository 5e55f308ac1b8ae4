package app.chat;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;

import app.chat.client.db.ApiHelper;
import app.controller.AppController;

/** The conversation list's helpers: search matches in colour, and a conversation's cleanup on delete. */
public class ConversationHelper {

    /** The text with each match of the query (any case) in the colour. */
    public static CharSequence highlight(String text, String query, int color) {
        if (text == null) {
            return "";
        }
        SpannableString span = new SpannableString(text);
        if (query == null || query.isEmpty()) {
            return span;
        }
        String lower = text.toLowerCase(Locale.getDefault());
        String needle = query.toLowerCase(Locale.getDefault());
        for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
            span.setSpan(new ForegroundColorSpan(color), at, at + needle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /** Deletes the conversation's stored messages, then the media files no stored message points at any more. */
    public static void clearConversation(Activity activity, String name) {
        synchronized (ApiHelper.instance) {
            ApiHelper.instance.getWritableDatabase().delete("my_private_message", "target_user = ?", new String[]{String.valueOf(name)});
        }
        AppController.instance.clearMediaFolder();
    }
}
