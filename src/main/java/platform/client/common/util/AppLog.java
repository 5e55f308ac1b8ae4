package platform.client.common.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The app's own log. Each line also goes to the Android log; the newest MAX_LINES are kept in
 * memory so that a screen can list them.
 */
public class AppLog {

    public static final int MAX_LINES = 500;

    private static final LinkedList<String> lines = new LinkedList<>();

    /** Records an error the app caught. */
    public static void error(Throwable e) {
        Log.e("AppLog", String.valueOf(e), e);
        add("E", "AppLog", String.valueOf(e));
    }

    /** Keeps one line: time, level, tag and message. The oldest line goes past MAX_LINES. */
    public static void add(String level, String tag, String message) {
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (lines) {
            lines.add(time + " " + level + "/" + tag + ": " + message);
            if (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
    }

    /** The kept lines, oldest first. */
    public static List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }
}
