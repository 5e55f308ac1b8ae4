/*
 * Holds one chat packet, either read from a JSON object or built from an action and a few fields
 * for sending. The JSON constructor reads every key with a default, so missing keys leave fields
 * empty, zero or false. It also derives fields: the group flag from local settings, numeric ids
 * from strings, a type kind from a code, and link text from a data field. Callers fill pending
 * with JsonSource items before the packet is sent.
 */
package app.chat;

import app.util.ActivityEvent;
import app.chat.client.db.ApiHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatPacket {
    public ChatAction action;
    public boolean all = false;
    public List<String> authTargets = new ArrayList<>();
    public String code;
    public String fileId = "";
    public String fileUrl = "";
    public boolean group = false;
    public List<Long> ids = new ArrayList<>();
    public long lastId = 0L;
    public int limit = 0;
    public long pushSeq;
    public long sequence = 0L;
    public List<JsonSource> pending = new ArrayList<>();
    public String target = "";
    public String text = "";
    public ActivityEvent.Kind type = ActivityEvent.Kind.NONE;
    public String webserver = null;
    public String webSocket = null;

    /**
     * action stays null when no ChatAction's wire name matches the "action" value.
     */
    public ChatPacket(JSONObject json) {
        String actionName = json.optString("action");
        ChatAction foundAction = null;
        if (actionName != null) {
            for (ChatAction candidate : ChatAction.values()) {
                // Matching ignores case, so "SENDMSG" or "sendmsg" both give SEND_MSG.
                if (candidate.wireName.equalsIgnoreCase(actionName)) {
                    foundAction = candidate;
                    break;
                }
            }
        }
        this.action = foundAction;
        // optString without a fallback returns an empty string for a missing key, so these three
        // fields end up "" rather than keeping their null defaults.
        this.webserver = json.optString("webserver");
        this.code = json.optString("code");
        this.webSocket = json.optString("webSocket");
        this.pushSeq = json.optLong("pushSeq");
        this.target = json.optString("target", "");
        this.limit = json.optInt("limit", 0);
        json.optInt("duration", 0);
        this.fileUrl = json.optString("file_url", "");
        this.fileId = json.optString("file_id", "");
        json.optInt("status", 0);
        this.group = json.optBoolean("group", false);
        if (!this.group) {
            // Fall back to the locally known groups when the flag is missing
            this.group = ApiHelper.ChatSettings.findGroup(this.target) != null;
        }
        this.all = json.optBoolean("all", false);
        // optString also turns a JSON number into text, so both 42 and "42" give lastId 42; text
        // that does not parse as a long leaves the default 0.
        String lastIdText = json.optString("last_id", "");
        if (!lastIdText.isEmpty()) {
            try {
                this.lastId = Long.parseLong(lastIdText);
            } catch (Exception e) {}
        }
        String sequenceText = json.optString("sequence", "");
        if (!sequenceText.isEmpty()) {
            try {
                this.sequence = Long.parseLong(sequenceText);
            } catch (Exception e) {}
        }
        // Reading stops at the first element that can't be read as a long; the ids added before it
        // are kept and the error is only printed.
        if (json.has("ids")) {
            try {
                JSONArray idArray = json.getJSONArray("ids");
                for (int i = 0; i < idArray.length(); i++) {
                    this.ids.add(idArray.getLong(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (json.has("targets")) {
            try {
                JSONArray targetArray = json.getJSONArray("targets");
                for (int i = 0; i < targetArray.length(); i++) {
                    this.authTargets.add(targetArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.text = json.optString("text", "");
        // An unknown or missing type code leaves the kind at NONE.
        int typeCode = json.optInt("type", 0);
        ActivityEvent.Kind foundType = ActivityEvent.Kind.NONE;
        for (ActivityEvent.Kind candidate : ActivityEvent.Kind.values()) {
            if (typeCode == candidate.code) {
                foundType = candidate;
                break;
            }
        }
        this.type = foundType;
        // For a LINK packet the text is replaced, not appended to: data "abc" gives text
        // "link=abc" and any "text" value is dropped.
        if (foundType == ActivityEvent.Kind.LINK) {
            this.text = "link=".concat(json.optString("data", ""));
        }
    }

    /**
     * Builds an outgoing packet; every field not passed keeps its declared default, for example
     * sequence 0 and empty ids.
     */
    public ChatPacket(ChatAction action, String webSocket, String code, long pushSeq, String target) {
        this.action = action;
        this.code = code;
        this.webSocket = webSocket;
        this.pushSeq = pushSeq;
        this.target = target;
    }

    /**
     * Only the action is set, so code, webSocket and webserver stay null and pushSeq stays 0.
     */
    public ChatPacket(ChatAction action) {
        this.action = action;
    }
}
