package app.controller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.chat.client.db.ApiHelper;

/**
 * How the channel's videos are laid out: a mosaic (no focus users), or the focus users with one
 * main and one picture-in-picture user. Kept as {"wf":{"list":[{"n","main"|"pip"}]}} (focus_settings).
 */
public class FocusSettings {

    static final String KEY = "focus_settings";

    /** The focus users. */
    public final List<String> focusUsers = new ArrayList<>();
    public String mainUser = "";
    public String pipUser = "";
    /** The picture-in-picture video is shown. */
    public boolean pipEnabled = true;

    public FocusSettings() {
        load(ApiHelper.ChatSettings.getString(KEY));
    }

    /** Keeps the layout (null: the mosaic). */
    public void save(String json) {
        ApiHelper.ChatSettings.setString(KEY, json);
        load(json);
    }

    private void load(String json) {
        focusUsers.clear();
        mainUser = "";
        pipUser = "";
        if (json == null) {
            return;
        }
        try {
            JSONArray list = new JSONObject(json).getJSONObject("wf").getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject user = list.getJSONObject(i);
                focusUsers.add(user.getString("n"));
                if (user.optBoolean("main")) {
                    mainUser = user.getString("n");
                } else if (user.optBoolean("pip")) {
                    pipUser = user.getString("n");
                }
            }
        } catch (JSONException e) {
            focusUsers.clear();
        }
    }
}
