package app.controller;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.chat.client.db.ApiHelper;
import app.util.ActivityEvent.NotificationType;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The client of the app's HTTP API (the "MAS" server) and the user's session with it: the
 * credentials that a login gives, kept in the local store when a setter is told to save.
 * <p>
 * Requests go to the server named by {@link #masServer}, or else by the "mas_server" setting, and
 * carry the session's token as "Authorization: Bearer &lt;token&gt;". The session's own paths
 * start with /device/&lt;login&gt;. Every reply reaches its ApiCallback on the main thread (see
 * ApiCallback for what counts as a success).
 */
public class ApiClient {

    /** Told when a request needs the session and there is none. */
    public interface SessionListener {
        void onNotAuthenticated();
    }

    /** The app's one session listener (AppController sets it); every ApiClient reports to it. */
    public static SessionListener listener;

    private static OkHttpClient http;

    static final String KEY_PREFIX = "api_client_";

    public String token;
    public String password;
    public String login;
    public String nickname;
    public String email;
    public String phone;
    public String country;
    public String deviceToken;
    public boolean admin;
    public boolean loggedIn;
    public String masServer;

    public ApiClient(String token, String password, String login, String nickname, String email, boolean admin, boolean save) {
        this.token = token;
        this.password = password;
        this.login = login;
        this.nickname = nickname;
        this.email = email;
        this.admin = admin;
        if (save) {
            save("token", token);
            save("password", password);
            save("login", login);
            save("nickname", nickname);
            save("email", email);
            save("admin", String.valueOf(admin));
        }
    }

    /** The session saved in the local store, or null when none was saved. */
    public static ApiClient restore() {
        String token = read("token");
        String login = read("login");
        if (token == null && login == null) {
            return null;
        }
        ApiClient client = new ApiClient(token, read("password"), login, read("nickname"), read("email"),
                Boolean.parseBoolean(read("admin")), false);
        client.phone = read("phone");
        client.country = read("country");
        client.loggedIn = Boolean.parseBoolean(read("logged_in"));
        return client;
    }

    public void setToken(String token, boolean save) {
        this.token = token;
        if (save) save("token", token);
    }

    public void setNickname(String nickname, boolean save) {
        this.nickname = nickname;
        if (save) save("nickname", nickname);
    }

    public void setAdmin(boolean admin, boolean save) {
        this.admin = admin;
        if (save) save("admin", String.valueOf(admin));
    }

    public void setEmail(String email, boolean save) {
        this.email = email;
        if (save) save("email", email);
    }

    public void setPhone(String phone, boolean save) {
        this.phone = phone;
        if (save) save("phone", phone);
    }

    public void setCountry(String country, boolean save) {
        this.country = country;
        if (save) save("country", country);
    }

    public void setLoggedIn(boolean loggedIn, boolean save) {
        this.loggedIn = loggedIn;
        if (save) save("logged_in", String.valueOf(loggedIn));
    }

    public String getEmail() {
        return email;
    }

    /** Forgets the session, here and in the local store. */
    public void clearSession() {
        token = null;
        password = null;
        login = null;
        nickname = null;
        email = null;
        phone = null;
        country = null;
        admin = false;
        loggedIn = false;
        for (String key : new String[]{"token", "password", "login", "nickname", "email", "phone", "country", "admin", "logged_in"}) {
            save(key, null);
        }
    }

    private static void save(String key, String value) {
        ApiHelper.instance.putString(KEY_PREFIX + key, value);
    }

    private static String read(String key) {
        return ApiHelper.instance.getString(KEY_PREFIX + key);
    }

    /** The server the requests go to: masServer, else the "mas_server" setting, else the configured default. */
    public String baseUrl() {
        String saved = ApiHelper.ChatSettings.getString("mas_server");
        return masServer != null ? masServer : saved != null ? saved : AppController.instance.config.masUrl;
    }

    // --- Login, registration and the session (the reply shapes are those of stubs/stubs/api/AccountsApi)

    /** Asks whether a nick is free: a 404 comes to onSuccess (free), a nick in use to the failure forms. */
    public void checkNickname(String nick, final ApiCallback callback) {
        send("GET", "/nick/" + nick, null, NotificationType.NOTIFICATION_CHECK_NICK, new ApiCallback() {
            @Override
            public void onSuccess(ApiRequest request, Object result, NotificationType type) {
                callback.onFailure(request, result, type);
            }

            @Override
            public void onFailure(ApiRequest request, Object result, NotificationType type) {
                if (request.statusCode == 404) {
                    callback.onSuccess(request, result, type);
                } else {
                    callback.onFailure(request, result, type);
                }
            }
        });
    }

    /** Third-party login: a code (such as a CPF) and a birth date DD-MM-AAAA, for the app appId. */
    public void authenticate(String appId, String login, String password, ApiCallback callback) {
        post("/user/authenticate", json("app", appId, "login", login, "password", password),
                NotificationType.NOTIFICATION_AUTHENTICATE, callback);
    }

    /** Project login with a nick and a password. */
    public void login(String nick, String password, ApiCallback callback) {
        post("/user/login", json("nick", nick, "password", password), NotificationType.NOTIFICATION_LOGIN, callback);
    }

    /** Registers a nick (and a display name) for the logged-in account. */
    public void registerUser(String nick, String name, String email, String password, String deviceToken, ApiCallback callback) {
        post(devicePath("/register"), json("nick", nick, "name", name, "email", email, "password", password,
                "device_token", deviceToken), NotificationType.NOTIFICATION_REGISTER_USER, callback);
    }

    /** The account's profile (login, nick, name, email, phone, country, role, admin). */
    public void fetchUserInfo(String login, ApiCallback callback) {
        sendRequest("/device/" + login + "/user", NotificationType.NOTIFICATION_GET_USER_INFO, callback);
    }

    /** The items the user chose for the profile (a JSON array); refused (403) while the profile is incomplete. */
    public void loadSelectedItems(ApiCallback callback) {
        sendRequest(devicePath("/user/selected"), NotificationType.NOTIFICATION_GET_PROFILE, callback);
    }

    /**
     * Ends the session on the server and here. keepCredentials keeps the login and password
     * (only the token and the logged-in flag go); quiet leaves the session listener untold.
     */
    public void logout(boolean keepCredentials, boolean quiet) {
        post(devicePath("/logout"), null, NotificationType.NOTIFICATION_LOGOUT, null);
        if (keepCredentials) {
            setToken(null, true);
            setLoggedIn(false, true);
        } else {
            clearSession();
        }
        if (!quiet && listener != null) {
            listener.onNotAuthenticated();
        }
    }

    // --- Groups, favourites, topics, channels

    public void deleteGroup(Object groupId, ApiCallback callback) {
        send("DELETE", devicePath("/group/" + groupId), null, NotificationType.NOTIFICATION_REMOVE_GROUP, callback);
    }

    public void updateGroupMember(Object groupId, String nick, boolean admin, boolean member, ApiCallback callback) {
        sendUpdate(memberPath(groupId, nick), json("admin", admin, "member", member),
                NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY, callback);
    }

    public void removeGroupMember(String groupId, String nick, ApiCallback callback) {
        send("DELETE", memberPath(groupId, nick), null, NotificationType.NOTIFICATION_REMOVE_GROUP_MEMBER, callback);
    }

    /** The group's members, as the user with the given nick sees them. */
    public void requestGroupMembers(Object groupId, String nick, ApiCallback callback) {
        sendRequest(devicePath("/group/" + groupId + "/member/?with=" + nick), NotificationType.NOTIFICATION_GET_GROUP_MEMBERS, callback);
    }

    /** Confirms (and so clears) the group's pending messages, as the private chats do with /message/?with=. */
    public void deleteGroupMessages(String groupId, ApiCallback callback) {
        sendRequest(devicePath("/group/" + groupId + "/message/"), NotificationType.NOTIFICATION_CONFIRM_MESSAGES, callback);
    }

    public void setFavorite(Object name, boolean favorite, boolean group, ApiCallback callback) {
        sendUpdate(devicePath("/favorite/" + name), json("favorite", favorite, "group", group),
                NotificationType.NOTIFICATION_SET_FAVORITE, callback);
    }

    public void subscribeTopic(String topic, ApiCallback callback) {
        sendUpdate(devicePath("/topic/" + topic), json(), NotificationType.NOTIFICATION_SUBSCRIBE_TOPIC, callback);
    }

    public void unsubscribeTopic(String topic, ApiCallback callback) {
        send("DELETE", devicePath("/topic/" + topic), null, NotificationType.NOTIFICATION_UNSUBSCRIBE_TOPIC, callback);
    }

    /** Sets a channel's room password; password is the channel's admin password (null when not speaking). */
    public void updateChannelInfo(String channelId, String password, String roomPassword, long time, ApiCallback callback) {
        sendUpdate("/channel/" + channelId, json("password", password, "room_password", roomPassword, "time", time),
                NotificationType.NOTIFICATION_UPDATE_CHANNEL, callback);
    }

    public void postChannelMessage(String channelId, String password, String text, long time, ApiCallback callback) {
        post("/channel/" + channelId + "/message", json("password", password, "text", text, "time", time),
                NotificationType.NOTIFICATION_POST_CHANNEL_MESSAGE, callback);
    }

    public void loadUserAvatar(CharSequence nick, ApiCallback callback) {
        sendRequest("/user/" + nick + "/avatar", NotificationType.NOTIFICATION_GET_USER_AVATAR, callback);
    }

    // --- Plain requests

    public void sendRequest(String path, NotificationType type, ApiCallback callback) {
        send("GET", path, null, type, callback);
    }

    public void post(String path, RequestBody body, NotificationType type, ApiCallback callback) {
        send("POST", path, body, type, callback);
    }

    public void sendUpdate(String path, RequestBody body, NotificationType type, ApiCallback callback) {
        send("PUT", path, body, type, callback);
    }

    /** Sends a request and hands its reply to callback (which may be null) on the main thread. */
    public void send(String method, String path, RequestBody body, NotificationType type, final ApiCallback callback) {
        final ApiRequest request = new ApiRequest(method, path, type);
        Request.Builder builder = new Request.Builder();
        try {
            builder.url(baseUrl() + path);
        } catch (RuntimeException e) {
            // No server set, or not a URL.
            request.errorMessage = e.toString();
            deliver(request, request.errorMessage, false, callback);
            return;
        }
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        if (body == null && (method.equals("POST") || method.equals("PUT"))) {
            body = RequestBody.create(null, new byte[0]);
        }
        client().newCall(builder.method(method, body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                request.errorMessage = e.toString();
                deliver(request, request.errorMessage, false, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean success = response.isSuccessful();
                request.statusCode = response.code();
                Object result;
                try {
                    request.body = response.body().string();
                    result = new JSONTokener(request.body).nextValue();
                } catch (IOException | JSONException e) {
                    // A 2xx reply that is not JSON fails with the parse error (an empty body gives
                    // "End of input at character 0 of "); an error reply keeps its body as text.
                    result = request.body;
                    if (success || request.body == null) {
                        request.errorMessage = e.toString();
                    }
                    success = false;
                } finally {
                    response.close();
                }
                deliver(request, result, success, callback);
            }
        });
    }

    private static void deliver(final ApiRequest request, final Object result, final boolean success, final ApiCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(request, result, request.type);
                } else {
                    callback.onFailure(request, result, request.type);
                }
            }
        });
    }

    private static synchronized OkHttpClient client() {
        if (http == null) {
            http = new OkHttpClient();
        }
        return http;
    }

    private String devicePath(String rest) {
        return "/device/" + login + rest;
    }

    private String memberPath(Object groupId, String nick) {
        return devicePath("/group/" + groupId + "/member/" + nick.toLowerCase());
    }

    /** A JSON request body from name, value pairs (null values are left out). */
    static RequestBody json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return RequestBody.create(ApiConfig.jsonMediaType(), object.toString());
    }

    // --- Matches (MatchesActivity): the user's match poll, the answers, and other users' profiles

    /** The user's poll: body.data with the candidates (matches), likes, dislikes and matches_max. */
    public void loadMatches(long matchId, ApiCallback callback) {
        sendRequest(devicePath("/match/" + matchId), NotificationType.NOTIFICATION_GET_MATCHES, callback);
    }

    /** Likes (like true) or skips a candidate of the poll. */
    public void answerMatch(long matchId, String nick, boolean like, ApiCallback callback) {
        post(devicePath("/match/" + matchId), json("nick", nick, "like", like), NotificationType.NOTIFICATION_ANSWER_MATCH, callback);
    }

    /** The public profile (body: nick, name) of the user with this nick. */
    public void loadUserInfo(CharSequence nick, ApiCallback callback) {
        sendRequest("/user/" + nick, NotificationType.NOTIFICATION_GET_USER_INFO, callback);
    }

    // --- Groups (MyGroupProfileActivity, CropImageActivity): the group calls above, and these.
    // The group replies are {"body": group} (stubs/stubs/api/GroupsApi); photo is a base64 JPEG.

    /** Creates a group (or a broadcast list) with the user as its admin and these nicks as members. */
    public void createGroup(String name, boolean broadcast, List<String> members, String photo, ApiCallback callback) {
        post(devicePath("/group"), json("name", name, "broadcast", broadcast, "members", new JSONArray(members), "photo", photo),
                NotificationType.NOTIFICATION_CREATE_GROUP, callback);
    }

    /** The group as the user sees it: name, flags, photo, invite code and members. */
    public void requestGroupInfo(String groupId, ApiCallback callback) {
        sendRequest(devicePath("/group/" + groupId), NotificationType.NOTIFICATION_GET_GROUP, callback);
    }

    /** Renames the group or gives it a new photo (a null one stays as it is). */
    public void updateGroup(String groupId, String name, String photo, ApiCallback callback) {
        sendUpdate(devicePath("/group/" + groupId), json("name", name, "photo", photo), NotificationType.NOTIFICATION_UPDATE_GROUP, callback);
    }

    // --- Media library and playlists (ChannelSession for MyMediaLibraryListActivity, MyPlaylistActivity).
    // Replies come as {"body": ...} (see stubs/stubs/api/MediaApi).

    /** The user's media items: body [{id, name, path, thumbnail}]. */
    public void loadMediaItems(ApiCallback callback) {
        sendRequest(devicePath("/media"), NotificationType.NOTIFICATION_GET_MEDIA, callback);
    }

    /** Renames a media item; a null name or thumbnail leaves it as it is. */
    public void updateMediaItem(String id, String name, String thumbnail, ApiCallback callback) {
        sendUpdate(devicePath("/media/" + id), json("name", name, "thumbnail", thumbnail), NotificationType.NOTIFICATION_UPDATE_MEDIA, callback);
    }

    public void deleteMediaItem(String id, ApiCallback callback) {
        send("DELETE", devicePath("/media/" + id), null, NotificationType.NOTIFICATION_DELETE_MEDIA, callback);
    }

    /** The recordings the server keeps for the user: body [{id, name, path, duration}]. */
    public void loadSavedRecordings(ApiCallback callback) {
        sendRequest(devicePath("/saved"), NotificationType.NOTIFICATION_GET_MEDIA, callback);
    }

    /** Deletes the saved recording at this path (its URL). */
    public void deleteSavedRecording(String path, ApiCallback callback) {
        send("DELETE", devicePath("/saved?path=" + Uri.encode(path)), null, NotificationType.NOTIFICATION_DELETE_MEDIA, callback);
    }

    /** PAUSE, RESUME or STOP for the user's player (in the channel, when one is given). */
    public void sendPlayerAction(String channelId, String action, ApiCallback callback) {
        post(devicePath("/player"), json("action", action, "channel", channelId), NotificationType.NOTIFICATION_PLAYER_ACTION, callback);
    }

    /** The user's playlists, each with its items: body [{id, name, items: [media]}]. */
    public void loadPlaylists(ApiCallback callback) {
        sendRequest(devicePath("/playlist"), NotificationType.NOTIFICATION_GET_PLAYLISTS, callback);
    }

    /** One playlist with its items: body {id, name, items}. */
    public void loadPlaylist(String id, ApiCallback callback) {
        sendRequest(devicePath("/playlist/" + id), NotificationType.NOTIFICATION_GET_PLAYLISTS, callback);
    }

    public void createPlaylist(String name, ApiCallback callback) {
        post(devicePath("/playlist"), json("name", name), NotificationType.NOTIFICATION_UPDATE_PLAYLIST, callback);
    }

    public void renamePlaylist(String id, String name, ApiCallback callback) {
        sendUpdate(devicePath("/playlist/" + id), json("name", name), NotificationType.NOTIFICATION_UPDATE_PLAYLIST, callback);
    }

    public void deletePlaylist(String id, ApiCallback callback) {
        send("DELETE", devicePath("/playlist/" + id), null, NotificationType.NOTIFICATION_UPDATE_PLAYLIST, callback);
    }

    /** Adds the media item (or saved recording) with this id to the end of the playlist. */
    public void addPlaylistItem(String id, String mediaId, ApiCallback callback) {
        post(devicePath("/playlist/" + id + "/item"), json("media", mediaId), NotificationType.NOTIFICATION_UPDATE_PLAYLIST, callback);
    }

    public void removePlaylistItem(String id, String mediaId, ApiCallback callback) {
        send("DELETE", devicePath("/playlist/" + id + "/item/" + mediaId), null, NotificationType.NOTIFICATION_UPDATE_PLAYLIST, callback);
    }

    // --- Main screen: the user search, the device's push token

    /** One page (from 0) of the users whose nick or name holds the text: {"body": [{"nick", "name", "avatar_id"}]}. */
    public void searchUsers(String text, int page, ApiCallback callback) {
        sendRequest("/user/search?q=" + android.net.Uri.encode(text) + "&page=" + page, NotificationType.NOTIFICATION_SEARCH_USERS, callback);
    }

    /** Registers the device's push token for the session's account. */
    public void registerDeviceToken(String deviceToken, ApiCallback callback) {
        sendUpdate(devicePath("/token"), json("device_token", deviceToken), NotificationType.NOTIFICATION_REGISTER_DEVICE, callback);
    }

    // --- Profile drawer: the user's profile and online status, the follows, glass and web
    // sign-ins, extra lives. Replies come as {"body": ...} (stubs/stubs/api/ProfileApi).

    /** The user's profile: body {nick, name, status, online, lives}. */
    public void loadProfile(ApiCallback callback) {
        sendRequest(devicePath("/profile"), NotificationType.NOTIFICATION_GET_PROFILE, callback);
    }

    /** Changes the user's name and status text (a null one stays); the reply is the profile. */
    public void updateProfile(String name, String status, ApiCallback callback) {
        sendUpdate(devicePath("/profile"), json("name", name, "status", status), NotificationType.NOTIFICATION_UPDATE_PROFILE, callback);
    }

    /** Whether the user appears online to others. */
    public void updateStatus(boolean online, ApiCallback callback) {
        sendUpdate(devicePath("/status"), json("online", online), NotificationType.NOTIFICATION_UPDATE_PROFILE, callback);
    }

    /** The users who follow the user (followers) or whom the user follows: body [{nick, name}]. */
    public void loadRelations(boolean followers, ApiCallback callback) {
        sendRequest(devicePath(followers ? "/follower" : "/following"), NotificationType.NOTIFICATION_GET_USER_RELATIONS, callback);
    }

    /** A new login for a glass device: body {nick, device_id, password}. */
    public void createGlassSession(ApiCallback callback) {
        post(devicePath("/glass"), null, NotificationType.NOTIFICATION_CREATE_GLASS_SESSION, callback);
    }

    /** A code that signs the user in on the web: body {code, url}. */
    public void requestWebAccess(ApiCallback callback) {
        post(devicePath("/web"), null, NotificationType.NOTIFICATION_WEB_ACCESS, callback);
    }

    /** The day's extra life: body {lives}; a 409 when it was given already. */
    public void requestExtraLife(ApiCallback callback) {
        post(devicePath("/life"), null, NotificationType.NOTIFICATION_EXTRA_LIFE, callback);
    }

    // --- Video screen: the channel's cloud-stream bot, its recordings (ChannelSession).
    // Replies come as {"body": {"state", "path"}} (see stubs/stubs/api/StreamApi).

    /** The state of the channel's stream, and the media it holds. */
    public void loadStream(String channelId, ApiCallback callback) {
        sendRequest(devicePath("/stream/" + channelId), NotificationType.NOTIFICATION_PLAYER_ACTION, callback);
    }

    /** Puts the media (a library path) in the channel's stream. */
    public void loadStreamMedia(String channelId, String path, ApiCallback callback) {
        post(devicePath("/stream/" + channelId + "/media"), json("path", path), NotificationType.NOTIFICATION_PLAYER_ACTION, callback);
    }

    /** Starts playing the stream's media in the channel, or (record) recording the channel. */
    public void startStream(String channelId, boolean record, ApiCallback callback) {
        post(devicePath("/stream/" + channelId + "/start"), json("record", record), NotificationType.NOTIFICATION_PLAYER_ACTION, callback);
    }

    /** Ends the channel's recording: body {"url"} of the recorded file, none when discarded. */
    public void stopRecording(String channelId, boolean discard, ApiCallback callback) {
        post(devicePath("/stream/" + channelId + "/stop"), json("discard", discard), NotificationType.NOTIFICATION_PLAYER_ACTION, callback);
    }

    /** Keeps a recording (its URL) in the user's library with a title and its length in ms. */
    public void saveRecording(String path, String title, long duration, ApiCallback callback) {
        post(devicePath("/saved"), json("path", path, "name", title, "duration", duration), NotificationType.NOTIFICATION_UPDATE_MEDIA, callback);
    }

    // --- Conversations and private chat: the chat service's socket, its media files, the user's groups

    /** Opens the chat service's WebSocket (a ws:// or wss:// URL). */
    public WebSocket openSocket(String url, WebSocketListener listener) {
        return client().newWebSocket(new Request.Builder().url(url).build(), listener);
    }

    /**
     * Uploads a file to the chat service's web server (webserver/upload); the reply {"id",
     * "file_full_url"} goes to callback, whose request is tagged NOTIFICATION_UPLOAD_FILE.
     */
    public void uploadFile(String webserver, File file, String name, Callback callback) {
        client().newCall(new Request.Builder().url(webserver + "/upload?name=" + Uri.encode(name))
                .header("Authorization", "Bearer " + token).tag(NotificationType.NOTIFICATION_UPLOAD_FILE)
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), file)).build()).enqueue(callback);
    }

    /** Fetches a file (a media message's URL). */
    public void downloadFile(String url, Callback callback) {
        client().newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /** An uploaded file as the server knows it: {"body": {"id", "file_full_url", "expired"}}. */
    public void getFileMeta(String fileId, ApiCallback callback) {
        sendRequest(devicePath("/file/" + fileId), NotificationType.NOTIFICATION_GET_FILE_META, callback);
    }

    /** The groups the user belongs to: {"body": [group]}, each as requestGroupInfo gives it. */
    public void requestGroups(ApiCallback callback) {
        sendRequest(devicePath("/group"), NotificationType.NOTIFICATION_GET_GROUP, callback);
    }
}
