package app.model;

import android.database.Cursor;

import org.json.JSONObject;

/**
 * A user known to this device: a row of the local user table (my_user) or a profile sent by the
 * server, with the favourite mark and the user's flags.
 */
public class FavoriteInfo extends ProfileInfo {

    public boolean favorite;
    public int userFlags;

    public FavoriteInfo(String nick) {
        this.nick = nick;
    }

    /** The user in the cursor's current row; the row needs the columns nick, name, favorite and user_flags. */
    public static FavoriteInfo fromCursor(Cursor cursor) {
        FavoriteInfo info = new FavoriteInfo(cursor.getString(cursor.getColumnIndexOrThrow("nick")));
        info.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        info.favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) == 1;
        info.userFlags = cursor.getInt(cursor.getColumnIndexOrThrow("user_flags"));
        return info;
    }

    /** A profile from the server's JSON: nick, and the optional name, avatar_id, avatar and favorite. */
    public static FavoriteInfo parseProfile(JSONObject json) {
        FavoriteInfo info = new FavoriteInfo(json.optString("nick", null));
        info.name = json.optString("name", null);
        info.avatarId = json.optString("avatar_id", null);
        info.avatar = json.optString("avatar", null);
        info.favorite = json.optBoolean("favorite", false);
        return info;
    }
}
