package app.chat.client.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local store: the SQLite database (conversations, users, groups, channels) and the
 * preference store that every screen reads and writes its settings through.
 */
public class ApiHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "aulaam.db";
    public static final int DATABASE_VERSION = 1;
    static final String PREFERENCES_NAME = "aulaam_settings";

    public static ApiHelper instance;

    private final Context context;
    private final SharedPreferences preferences;

    private ApiHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Opens the store for this application, unless it is already open for it. */
    public static void init(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new ApiHelper(application);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The stored text, or null when the key was never set. */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** The preference store as the screens call it, statically. */
    public static class ChatSettings {

        public static String getString(String key) {
            return instance.getString(key);
        }

        public static void setString(String key, String value) {
            instance.putString(key, value);
        }

        public static void setInt(String key, int value) {
            instance.preferences.edit().putInt(key, value).apply();
        }

        public static void setLong(String key, long value) {
            instance.preferences.edit().putLong(key, value).apply();
        }
    }
}
