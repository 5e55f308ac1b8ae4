package app.controller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.chat.client.core.DataChangeListener;
import app.chat.client.db.ApiHelper;
import app.model.ClassItem;
import app.util.ActivityEvent.NotificationType;

/**
 * The user's classes ("Turmas", the rooms) and the live channels they may enter, as the API's
 * /room/user reply gives them: {"body": {"rooms": [...], "channels": [...]}}, each entry
 * {"id", "name", "title", "priority", "operator"}. The last reply is kept in the local store
 * (ROOM_DATA_KEY, with its time in ROOM_DATA_LAST_LOAD_TS_KEY) and read back at start.
 * The boolean of loadFromCache, updateFromJson and refresh is "silent": true leaves the app's data
 * listeners untold.
 */
public class ClassRepository {

    static final String CACHE_KEY = "ROOM_DATA_KEY";
    static final String LOAD_TS_KEY = "ROOM_DATA_LAST_LOAD_TS_KEY";

    final AppController controller;

    /** The live channels the user may enter. */
    public final List<ClassItem> channels = new ArrayList<>();
    /** The user's class rooms. */
    public final List<ClassItem> rooms = new ArrayList<>();

    public ClassRepository(AppController controller) {
        this.controller = controller;
    }

    /** The classes, by priority (then title). */
    public List<ClassItem> getClasses() {
        List<ClassItem> classes = new ArrayList<>(rooms);
        Collections.sort(classes, new Comparator<ClassItem>() {
            @Override
            public int compare(ClassItem a, ClassItem b) {
                if (a.priority != b.priority) {
                    return a.priority < b.priority ? -1 : 1;
                }
                return String.valueOf(a.title).compareTo(String.valueOf(b.title));
            }
        });
        return classes;
    }

    /** Reads the kept reply, if any. */
    public void loadFromCache(boolean silent) throws JSONException {
        String cached = ApiHelper.instance.getString(CACHE_KEY);
        if (cached != null) {
            read(new JSONObject(cached));
            if (!silent) {
                notifyListeners();
            }
        }
    }

    /** Takes a /room/user reply's body and keeps it. */
    public void updateFromJson(JSONObject body, boolean silent) throws JSONException {
        read(body);
        ApiHelper.instance.putString(CACHE_KEY, body.toString());
        ApiHelper.instance.putString(LOAD_TS_KEY, Long.toString(System.currentTimeMillis()));
        if (!silent) {
            notifyListeners();
        }
    }

    /** Reads the kept reply, then asks the server for the current one. */
    public void refresh(final boolean silent) throws JSONException {
        loadFromCache(silent);
        ApiClient apiClient = controller.apiClient;
        if (apiClient == null || apiClient.login == null || apiClient.token == null) {
            return;
        }
        apiClient.sendRequest("/room/user?mas_token=" + apiClient.token, NotificationType.NOTIFICATION_GET_CLASSES, new ApiCallback() {
            @Override
            public void onSuccess(Object result, NotificationType type) throws JSONException {
                updateFromJson(((JSONObject) result).getJSONObject("body"), silent);
            }
        });
    }

    private void read(JSONObject body) throws JSONException {
        List<ClassItem> newRooms = items(body.optJSONArray("rooms"));
        List<ClassItem> newChannels = items(body.optJSONArray("channels"));
        rooms.clear();
        rooms.addAll(newRooms);
        channels.clear();
        channels.addAll(newChannels);
    }

    private static List<ClassItem> items(JSONArray array) throws JSONException {
        List<ClassItem> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            ClassItem item = new ClassItem();
            item.channelId = json.getString("id");
            item.name = json.optString("name", item.channelId);
            item.title = json.optString("title", item.name);
            item.priority = json.optLong("priority", 0);
            item.isOperator = json.optBoolean("operator", false);
            item.server = json.optString("server", "");
            item.messageLimit = json.optInt("message_limit", -1);
            item.locked = json.optBoolean("locked", false);
            item.txLimit = json.optLong("tx_limit", 0) * 1000;
            items.add(item);
        }
        return items;
    }

    private void notifyListeners() {
        for (DataChangeListener listener : controller.dataListeners) {
            listener.onContactsUpdated();
        }
    }

    // --- Classes: the room the chat shows, its limits and the user's sent messages

    /** The limit and lock of the room updateRoom last looked at. */
    public int messageLimit = -1;
    public boolean locked;

    /** The class or channel with this id, or null. */
    public ClassItem findClass(String id) {
        for (ClassItem item : rooms) {
            if (item.channelId.equals(id)) {
                return item;
            }
        }
        for (ClassItem item : channels) {
            if (item.channelId.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** Takes the room's limit and lock (none for a room it does not know). */
    public void updateRoom(String id) {
        ClassItem item = findClass(id);
        messageLimit = item == null ? -1 : item.messageLimit;
        locked = item != null && item.locked;
    }

    /** The messages the user sent in the room today. */
    public int getSentCount(String id) {
        return ApiHelper.instance.getMessageCount(id);
    }

    /** The "host:port" of the room's server, empty when it has none. */
    public String getServerAddress(String id) {
        ClassItem item = findClass(id);
        return item == null ? "" : item.server;
    }
}
