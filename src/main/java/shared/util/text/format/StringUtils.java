package shared.util.text.format;

import android.content.Context;
import android.widget.EditText;

import app.util.Logger;

/**
 * Small text helpers: builders started with a prefix, the debug-log helpers that finish such a
 * builder and log it under a tag, the notification labels of the chat messages and the text of an
 * input field.
 */
public class StringUtils {

    public static StringBuilder builder(String prefix) {
        return new StringBuilder(prefix);
    }

    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder(prefix);
    }

    public static void appendAndLog(StringBuilder builder, Object value, String tag) {
        Logger.d(tag, builder.append(value).toString());
    }

    public static void appendLongAndLog(StringBuilder builder, long value, String tag) {
        Logger.d(tag, builder.append(value).toString());
    }

    public static void logInt(StringBuilder builder, int value, String tag) {
        Logger.d(tag, builder.append(value).toString());
    }

    public static void logString(StringBuilder builder, CharSequence value, String tag) {
        Logger.d(tag, builder.append(value).toString());
    }

    public static void concatAndLog(String prefix, String value, String tag) {
        Logger.d(tag, prefix + value);
    }

    /** The start of a notification label: the message kind's symbol. */
    public static StringBuilder emojiPrefix(String emoji) {
        return new StringBuilder(emoji);
    }

    /** The label: the prefix followed by the string resource, e.g. "\uD83D\uDCC4 Document". */
    public static String formatNotification(Context context, int resId, StringBuilder prefix) {
        return prefix.append(context.getString(resId)).toString();
    }

    public static String getText(EditText input) {
        return input.getText().toString();
    }
}
