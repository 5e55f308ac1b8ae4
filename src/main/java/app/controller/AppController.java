package app.controller;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.database.sqlite.SQLiteDatabase;

import app.chat.ChatMessage;
import app.chat.client.controller.ChatController;
import app.chat.client.db.ApiHelper;
import app.chat.client.model.ChannelDb;
import app.chat.protocol.ChatMode;
import app.core.shared.ui.ClientSettings;
import app.model.CallInfo;
import app.model.ClassItem;
import app.model.FavoriteInfo;
import app.player.VideoPlayer;
import app.util.ActivityEvent;
import tv.ip.my.activities.CustomRegistrationActivity;
import tv.ip.my.activities.MyRegistrationActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.myheart.MyHeartJni;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.ChatServiceLink;
import app.chat.ChatAction;
import app.chat.ChatPacket;
import app.chat.RenewMediaCallback;
import app.chat.client.model.Conversation;
import app.chat.client.model.Group;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import app.chat.client.ChatService;
import app.chat.client.core.DataChangeListener;
import platform.client.common.control.ConnectionListener;
import platform.client.common.util.Event;
import tv.ip.aulaam.R;

/**
 * The app's controller, one per Application: the configuration, the user's session, the engine,
 * and the screen in front, which gets the connection events.
 */
public class AppController implements Application.ActivityLifecycleCallbacks {

    /** The screen the app shows. */
    public enum ActivityState {
        UNKNOW,
        MAIN
    }

    /**
     * The environment chosen in the server settings dialog. Saved by ordinal (server_type_key), so
     * the order stays as it is.
     */
    public enum ServerType {
        AUTOMATIC,
        SPONSORED,
        USER_DEFINED
    }

    /** How long after scheduleRefresh the session and the presence are sent again. */
    static final long REFRESH_DELAY_MS = 60000;

    public static AppController instance;

    /** Debug output and the connection details on the main screen. */
    public static boolean debugLogging;

    public final Application application;
    public final AppConfig config;

    /** The user's session: the controller holds it, so session.apiClient is apiClient. */
    public final AppController session = this;
    /** The logged-in user's client, or null while nobody is logged in. */
    public ApiClient apiClient;

    public ActivityState state = ActivityState.UNKNOW;

    /** The screen in front (resumed); the connection events go to it. */
    public Activity activity;

    /** The audio/video/call engine; null when the platform lacks it (MyHeartJni.b == 1). */
    public MyHeartJni engine;
    /** Whether the engine has a server and an account to register with. */
    public boolean audioEnabled;

    final Handler handler = new Handler(Looper.getMainLooper());
    ExecutorService executor;
    boolean refreshScheduled;

    final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            refreshScheduled = false;
            refreshDeviceSession();
            sendPresence();
        }
    };

    public AppController(Application application, AppConfig config) {
        this.application = application;
        this.config = config;
        if (MyHeartJni.b == 0) {
            engine = new MyHeartJni();
        }
        instance = this;
    }

    /** A login completed and its token is held. */
    public boolean isSessionReady() {
        return apiClient != null && apiClient.loggedIn && apiClient.token != null && !apiClient.token.isEmpty();
    }

    /** The session also has the credentials that the chat logs in with. */
    public boolean isReadyForChat() {
        return isSessionReady() && apiClient.login != null && apiClient.password != null;
    }

    /** The account has no public nick yet, so others cannot see it. */
    public boolean isHidden() {
        return apiClient == null || apiClient.nickname == null || apiClient.nickname.isEmpty();
    }

    /**
     * Takes the session saved on this device when none is held, and brings what depends on it up to
     * date: the current user's id and the engine's account.
     */
    public void refreshDeviceSession() {
        if (apiClient == null) {
            apiClient = ApiClient.restore();
        }
        config.currentUser.userId = apiClient == null ? null : apiClient.nickname;
        updateAudioState();
    }

    /** Hands the server settings and the session's account to the engine. */
    public void updateAudioState() {
        audioEnabled = engine != null && apiClient != null
                && engine.setAccount(getServerHost(), getServerPort(), apiClient.login, apiClient.password);
    }

    /** Publishes through the engine that the user is present. */
    public void sendPresence() {
        if (engine != null) {
            engine.setPresence(true);
        }
    }

    /** Refreshes the session and sends the presence again after a while, once however often it is asked. */
    public void scheduleRefresh() {
        if (!refreshScheduled) {
            refreshScheduled = true;
            handler.postDelayed(refresh, REFRESH_DELAY_MS);
        }
    }

    /** The host of the SIP server (the sip_server setting). */
    public String getServerHost() {
        return config.sipServer;
    }

    /** The port of the SIP server (the irm_server_port_key setting). */
    public int getServerPort() {
        return config.sipPort;
    }

    /** Opens the login and registration screen; while the signed-in user's profile is incomplete, the screen that completes it. */
    public void launchRegistration(Activity from) {
        from.startActivity(new Intent(from, needsProfile() ? MyRegistrationActivity.class : CustomRegistrationActivity.class));
    }

    /** Lets the user send the text with an app of their choice. */
    public void shareText(Activity from, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        from.startActivity(Intent.createChooser(send, null));
    }

    /** Runs background work, one task after the other. */
    public synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /** The count as shown, shortened to thousands (K) or millions (M) when asked; rounded down. */
    public static String formatCount(int count, boolean shorten) {
        if (!shorten || count < 1000) {
            return String.valueOf(count);
        }
        int unit = count < 1000000 ? 1000 : 1000000;
        int tenths = (int) (count / (unit / 10L));
        String value = tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
        return value + (unit == 1000 ? "K" : "M");
    }

    /** A duration in milliseconds as m:ss, or h:mm:ss from one hour on or when hours are asked for. */
    public static String formatDuration(long millis, boolean withHours) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0 || withHours) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /** Drops the images held in memory and on disk, after the cache folder was cleared. */
    public static void clearImageCaches() {
        Fresco.getImagePipeline().clearCaches();
    }

    public static int getColorCompat(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** Midnight (local time) of the day the time falls in. */
    public static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onActivityResumed(Activity resumed) {
        activity = resumed;
    }

    @Override
    public void onActivityPaused(Activity paused) {
        if (activity == paused) {
            activity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity created, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity started) {
    }

    @Override
    public void onActivityStopped(Activity stopped) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity saving, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
    }

    // --- Matches (MatchesActivity)

    /** The channel the user is in; its pending match state is kept under this id (ChatSettings.updateMatchState). */
    public String channelId;

    /** Fetches the avatar of the user with this nick into the image cache, so that it shows at once later. */
    public static void prefetchUserImages(String nick) {
        Fresco.getImagePipeline().prefetchToDiskCache(
                ImageRequest.fromUri(instance.config.buildAvatarUrl(nick)), null);
    }

    // --- Login and registration (CustomRegistrationActivity, MyRegistrationActivity)

    /** The nick check goes through the controller (checkNickname). */
    public final AppController apiService = this;
    /** How the user logged in, and whether an account (a nick) was created then. */
    public ClientSettings.AuthType authType;
    public boolean accountCreated;
    /** The chat's data is on its way after a login. */
    public boolean chatLoading;

    /** The session's client, or, before any login, a client without a session. */
    public ApiClient client() {
        return apiClient != null ? apiClient : new ApiClient(null, null, null, null, null, false, false);
    }

    /** Whether the nick is free: a 404 comes to onSuccess, a nick in use to the failure forms. */
    public void checkNickname(String nick, ApiCallback callback) {
        client().checkNickname(nick, callback);
    }

    /** The chat's state is kept by the controller itself. */
    public AppController getChatManager() {
        return this;
    }

    public void setAuthenticationMode(ClientSettings.AuthType type, boolean created) {
        authType = type;
        accountCreated = created;
    }

    public void setLoading(boolean loading) {
        chatLoading = loading;
    }

    /** Starts afresh for the account that just logged in: what belonged to the previous one goes. */
    public void resetAll() {
        channelId = null;
        chatLoading = false;
        authType = null;
        accountCreated = false;
        refreshDeviceSession();
    }

    /** Brings the current user and the engine's account up to date with the session. */
    public void updateStatus() {
        refreshDeviceSession();
    }

    /** A nick as the registration takes it: a letter or "_", then letters, digits or "_", 5 to 21 in all. */
    public boolean isValidName(String nick) {
        return nick != null && nick.matches("[\\p{L}_][\\p{L}\\p{N}_]{4,20}");
    }

    /** A display name of at least 3 characters, blanks aside. */
    public boolean isLongEnough(String name) {
        return name != null && name.trim().length() >= 3;
    }

    public String getNickname() {
        return apiClient == null ? null : apiClient.nickname;
    }

    public String getLogin() {
        return apiClient == null ? null : apiClient.login;
    }

    public String getDeviceToken() {
        return apiClient == null ? null : apiClient.deviceToken;
    }

    // --- Groups (MyGroupProfileActivity): the user's nick, the clock, failed replies, local messages

    /** The nick of the logged-in user, or null. */
    public String getUserName() {
        return getNickname();
    }

    /** The user's own name in chats and rooms: the nick. */
    public String localChannelName() {
        return getUserName();
    }

    /**
     * Tells the user that a request failed: a session the server no longer knows goes to the
     * session listener, anything else shows a toast with the server's cause. about is the object
     * the request was for (only logged).
     */
    public void handleResponse(ApiRequest request, ActivityEvent.NotificationType type, Object about) {
        Log.d("AppController", "request failed: " + type + " " + request.statusCode + " " + request.body + " " + about);
        if (request.statusCode == 401 && ApiClient.listener != null) {
            ApiClient.listener.onNotAuthenticated();
            return;
        }
        Object result = request.body;
        try {
            result = request.body == null ? null : new JSONTokener(request.body).nextValue();
        } catch (JSONException e) {
            // Not JSON: the text itself.
        }
        Toast.makeText(application, describeError(result), Toast.LENGTH_SHORT).show();
    }

    /** The text for a failed reply: the first cause of the server's [{"field", "cause"}], or the connection advice. */
    public static String describeError(Object result) {
        if (result instanceof JSONArray && ((JSONArray) result).length() > 0) {
            JSONObject error = ((JSONArray) result).optJSONObject(0);
            if (error != null) {
                return error.optString("field") + ": " + error.optString("cause");
            }
        }
        return "Verifique sua conexão com a internet e tente novamente";
    }

    /** Stores a message (ChatMessage.serialize()) in the local store; its row's id, or -1. */
    public long storeMessage(Object message) {
        try {
            JSONObject json = new JSONObject(String.valueOf(message));
            ContentValues row = new ContentValues();
            row.put("target_user", json.optString("chat_id"));
            row.put("sender", json.optString("sender"));
            row.put("message", json.optString("text"));
            row.put("media_type", json.optInt("type"));
            row.put("status", json.optInt("status"));
            row.put("direction", json.optString("sender").equalsIgnoreCase(getUserName()) ? 1 : 2);
            row.put("notice", json.optBoolean("local") ? 1 : 0);
            row.put("is_group", json.optBoolean("is_group") ? 1 : 0);
            row.put("timestamp", json.optLong("timestamp"));
            for (String column : new String[]{"remote_id", "file_id", "file_url", "file_path", "name", "size", "duration"}) {
                if (json.has(column)) {
                    row.put(column, json.getString(column));
                }
            }
            return ApiHelper.instance.getWritableDatabase().insert("my_private_message", null, row);
        } catch (JSONException e) {
            Log.e("AppController", "storeMessage: not a message: " + message, e);
            return -1;
        }
    }

    /**
     * Lists the conversation with this (stored) message as its last one. The list takes the newest
     * stored message of each conversation, so this makes sure that the conversation is listed: a
     * user's chat is marked as chatting (a stored group always is).
     */
    public void setLastMessage(Object chatId, Object message) {
        if (ApiHelper.ChatSettings.findGroup(String.valueOf(chatId)) == null) {
            ApiHelper.instance.setChatting(String.valueOf(chatId), true);
        }
    }

    // ---- Main screen: the screen's events, its lists and tabs, its housekeeping

    /** A service that depends on the server settings; the settings dialog stops it. */
    public interface Service {
        void stop();
    }

    /** The environment the server settings dialog saved last. */
    public static class ServerList {
        /** The environment can be changed (the options menu's dialog), so the user may also log out. */
        public boolean enabled = true;
        public final Server current = new Server();
    }

    public static class Server {
        public String sipServer;
        public int port;
        public String masServer;
        public String contentServer;
    }

    /** The listener of the screen in front (BaseActivity sets it while resumed); the engine's and the chat service's events go to it. */
    public ConnectionListener connectionListener;
    /** The listeners of the stored data: the list fragments while they are started. */
    public final List<DataChangeListener> dataListeners = new CopyOnWriteArrayList<>();
    /** The user's classes and the live channels. */
    public final ClassRepository contactsManager = new ClassRepository(this);
    /** The users no longer followed on the chat service (its link is chatClient). */
    public final ChatService chatService = new ChatService();
    /** The users whose presence and typing the chat service follows, as lower-case nicks. */
    public final List<String> imUsers = new ArrayList<>();
    /** The users typing, recording or online, as the chat service reports them (lower-case nicks). */
    public final Set<String> typingUsers = new HashSet<>();
    public final Set<String> recordingUsers = new HashSet<>();
    public final Set<String> onlineUsers = new HashSet<>();
    public final ServerList serverList = new ServerList();
    public Service locator;
    public Service dbHelper;
    /** The extra tab's web page, kept across tab switches. */
    public WebView webView;
    /** The conference being set up is audio only (else video). */
    public boolean callMode;
    /** Where the device is, as the SET_LOCATION broadcast said. */
    public double latitude;
    public double longitude;
    /** The chat service's clock minus this device's, in milliseconds. */
    public long timeOffset;

    /** Hands an event to the screen in front. */
    public void dispatchEvent(Event event) {
        if (connectionListener != null) {
            connectionListener.onEvent(event);
        }
    }

    /** The signed-in user's id (the nick), empty when there is none. */
    public CharSequence getBaseId() {
        return apiClient == null || apiClient.nickname == null ? "" : apiClient.nickname;
    }

    public String getNick() {
        return getBaseId().toString();
    }

    /** The time on the chat service's clock. */
    public long getTimeSinceSync() {
        return System.currentTimeMillis() + timeOffset;
    }

    /** The user is typing to this user. */
    public boolean isTyping(String nick) {
        return nick != null && typingUsers.contains(nick.toLowerCase(Locale.ROOT));
    }

    /** The user is recording audio for this user. */
    public boolean isRecording(String nick) {
        return nick != null && recordingUsers.contains(nick.toLowerCase(Locale.ROOT));
    }

    /** The user is online. */
    public boolean isOnline(String nick) {
        return nick != null && onlineUsers.contains(nick.toLowerCase(Locale.ROOT));
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The phone-state prompt may show: the permission is not held and the user did not turn the prompt off. */
    public boolean isPhoneStateAllowed() {
        return ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                && ApiHelper.ChatSettings.getString("DISABLE_PHONE_STATE_PERMISSION") == null;
    }

    /**
     * After the phone-state prompt was answered: a refusal is remembered (the prompt does not come
     * back), and the engine registers again with what it may now read.
     */
    public void startSponsor() {
        if (ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ApiHelper.ChatSettings.setString("DISABLE_PHONE_STATE_PERMISSION", "true");
        }
        updateAudioState();
    }

    /** The folder of the media files the chats keep. */
    File mediaFolder() {
        return new File(application.getFilesDir(), "media");
    }

    /** Deletes the media files that no stored message points at any more. */
    public void clearMediaFolder() {
        File[] files = mediaFolder().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && ApiHelper.ChatSettings.countReferences(file.getAbsolutePath()) == 0) {
                file.delete();
            }
        }
    }

    /** Starts a call with the users: rings them over the chat service and opens the call screen (callMode: audio only). */
    public void startCall(Activity from, ArrayList<String> nicks) {
        placeCall(nicks, callMode);
        Intent intent = new Intent().setClassName(from, "tv.ip.my.activities.CallActivity");
        intent.putStringArrayListExtra("EXTRA_USERS", nicks);
        intent.putExtra("EXTRA_AUDIO_ONLY", callMode);
        from.startActivity(intent);
    }

    /** Tells a user without a public nick to finish the registration first, and offers to. */
    public void showRegisterDialog(final Activity from, String title) {
        new AlertDialog.Builder(from)
                .setTitle(title)
                .setMessage(R.string.need_register_account_dialog_message)
                .setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchRegistration(from);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Stops the engine when the app is left: the user is no longer present; unregister also drops the account. */
    public void stopEngine(boolean unregister) {
        if (engine != null) {
            engine.setPresence(false);
            if (unregister) {
                engine.setAccount(null, 0, null, null);
            }
        }
        audioEnabled = false;
        state = ActivityState.UNKNOW;
    }

    /** Forgets the classes and channels (kept and held), so that they are asked for again. */
    public void clearChannels() {
        contactsManager.rooms.clear();
        contactsManager.channels.clear();
        ApiHelper.instance.removePref(ClassRepository.CACHE_KEY);
        ApiHelper.instance.removePref(ClassRepository.LOAD_TS_KEY);
    }

    public void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    // ---- Classes: the rooms' chat server, the class's transmission, topics and favourites

    /** A class's conference channel is its base channel with this suffix. */
    static final String CONFERENCE_SUFFIX = "_c";

    private ChatController serviceHelper;
    /** The user's id in the class's call: the nick. */
    public String userJid;
    /** The transmission time the user has left this week. */
    public final TxCounter txCounter = new TxCounter();
    /** The class's operator let the user transmit (the room's +v). */
    public boolean txGranted;
    public boolean isMuted;
    /** The user speaks in the channel: the channel's requests go with the user's password. */
    public boolean isSpeakerOn;
    public boolean topViewShown = true;
    /** The favourites (the store's users) are kept by the controller itself. */
    public final AppController dataManager = this;
    /** The live channel's chat (the video screen's; its transport is the chat service's). */
    public final ChannelDb channelDb = new ChannelDb();
    long txStartedAt;
    boolean txFlagged;

    /** The room server's controller (the classes' chat rooms), made on first use. */
    public ChatController getServiceHelper() {
        if (serviceHelper == null) {
            serviceHelper = new ChatController(this);
        }
        return serviceHelper;
    }

    /** The room server's login: the user's, with the session's token as its password. */
    public String getChatUser() {
        return getLogin();
    }

    public String getChatPassword() {
        return apiClient == null ? null : apiClient.token;
    }

    public String getPassword() {
        return apiClient == null ? null : apiClient.password;
    }

    /** What the user may still transmit this week in the class (ms); 0 for other users. */
    public class TxCounter {
        public long getDuration(String jid) {
            ClassItem item = contactsManager.findClass(channelId);
            if (item == null || jid == null || !jid.equals(userJid)) {
                return 0;
            }
            return Math.max(0, item.txLimit - ApiHelper.instance.getTxCount(channelId));
        }
    }

    /** The class gives the user transmission time of their own (else they ask its operator). */
    public boolean canTransmit() {
        ClassItem item = contactsManager.findClass(channelId);
        return item != null && item.txLimit > 0;
    }

    /** The user asked to transmit and waits. */
    public boolean hasFlaggedItem() {
        return txFlagged;
    }

    /** The user transmits. */
    public boolean isCallActive() {
        return txStartedAt != 0;
    }

    public boolean isCallActive(String nick) {
        return isCallActive() && nick != null && nick.equals(userJid);
    }

    /**
     * Starts or stops the user's (nick's) camera. now: start at once; else a start only asks the
     * class's operators (flagged until withdrawn; they are told of the request and of its end). A
     * stop withdraws the request and counts the time sent into the week's counter. The engine sends;
     * the screen in front hears onCallingChanged.
     */
    public void requestTransmission(String nick, boolean start, boolean now) {
        boolean flagged = txFlagged;
        if (start && now) {
            txStartedAt = txStartedAt == 0 ? System.currentTimeMillis() : txStartedAt;
            txFlagged = false;
        } else if (start) {
            txFlagged = true;
        } else {
            if (txStartedAt != 0) {
                ApiHelper.instance.addToCounter(channelId, true, System.currentTimeMillis() - txStartedAt);
            }
            txStartedAt = 0;
            txFlagged = false;
        }
        if (flagged != txFlagged) {
            tellOperators(txFlagged ? TX_REQUEST : TX_WITHDRAWN);
        }
        if (engine != null) {
            engine.setTransmission(nick, isCallActive());
        }
        if (connectionListener != null) {
            connectionListener.onCallingChanged(isCallActive());
        }
    }

    public boolean isInChannel() {
        return channelId != null;
    }

    public boolean hasCSuffix() {
        return channelId != null && channelId.endsWith(CONFERENCE_SUFFIX);
    }

    public String getChannelBaseName() {
        return hasCSuffix() ? channelId.substring(0, channelId.length() - CONFERENCE_SUFFIX.length()) : channelId;
    }

    /** An administrator's account. */
    public boolean isSpecialAccount() {
        return config.hasOptionsAccess();
    }

    public void setTopViewShown(boolean shown) {
        topViewShown = shown;
    }

    /** Lets the user send the link of the class (or channel) the user is in. */
    public void shareChannelLink(Activity from) {
        String kind = from instanceof tv.ip.my.activities.ClassesActivity ? "turma" : "channel";
        shareText(from, from.getString(R.string.classes_share_link, config.domain, kind, Uri.encode(channelId)));
    }

    public void addFavorite(String nick) {
        setFavorite(nick, 1);
    }

    public void removeFavorite(String nick) {
        setFavorite(nick, 0);
    }

    private void setFavorite(String nick, int favorite) {
        SQLiteDatabase db = ApiHelper.instance.getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO my_user (nick) VALUES (?)", new Object[]{nick});
        db.execSQL("UPDATE my_user SET favorite = ? WHERE nick = ?", new Object[]{favorite, nick});
    }

    /** A message to all of the live channel (its ban of a nick, in the channel's chat). */
    public void sendMessageBroadcast(String text) {
        ChatMessage message = new ChatMessage();
        message.chatId = channelId;
        message.text = text;
        sendMessage(message, false);
    }

    /** Takes the deleted message out of the live channel's chat. */
    public void removeChannelMessage(String room, long messageId, Object key) {
        channelDb.remove(messageId);
    }

    public void setChatMuted(String nick, String userId, boolean muted) {
        channelDb.setMuted(nick, muted);
    }

    // ---- Profile drawer: the phone-state row, the online status, the session's end

    /** The user asked for the phone-state prompt again (the drawer's row). */
    public boolean phoneStateRequested;

    /** The user appears online to others (config.serverApi). */
    public boolean isConnected() {
        return config.serverApi.online;
    }

    /** ApiClient's session listener: when the session ends (logout, refused), the screen in front gives way to the login screen. */
    public final ApiClient.SessionListener sessionListener = new ApiClient.SessionListener() {
        @Override
        public void onNotAuthenticated() {
            if (activity != null) {
                launchRegistration(activity);
                activity.finish();
            }
        }
    };

    // ---- Conversations and private chat: the chat service's link, messages and their media

    /** How long a typing or recording mark lasts after its notice. */
    static final long INDICATOR_MS = 5000;

    /** The link to the chat service; requestMessages opens it. */
    public ChatServiceLink chatClient;
    /** The media messages being downloaded. */
    public final List<ChatMessage> downloads = new CopyOnWriteArrayList<>();
    /** When each typing or recording mark (set and nick) was last renewed. */
    final Map<String, Long> indicatorTimes = new HashMap<>();

    /** Takes the chat service's packets for the controller. */
    public final ChatServiceLink.Receiver chatReceiver = new ChatServiceLink.Receiver() {
        @Override
        public void onPacket(ChatServiceLink link, ChatPacket packet, JSONObject json) {
            if (link == chatClient) {
                onChatPacket(link, packet, json);
            }
        }

        @Override
        public void onClosed(ChatServiceLink link) {
            if (link == chatClient) {
                // what the service may not have taken is marked failed, to be sent again by a tap
                ApiHelper.instance.getWritableDatabase().execSQL(
                        "UPDATE my_private_message SET status = 1 WHERE direction = 1 AND status IN (0, 2)");
                notifyChat(new Event());
            }
        }
    };

    // ---- Video screen: the channel's call (what the user receives and sends, the users
    // live in it, the focus layout), favourites, topics, shares, transmission requests, chat lines

    /** The users live in the channel the user is in: its room's members on the room server (setRoomUsers). */
    public final List<CallInfo> activeChannels = new ArrayList<>();
    /** The focus (or mosaic) layout of the videos. */
    public final FocusSettings focusSettings = new FocusSettings();
    /** The user receives the channel's audio, and its video. */
    public boolean audioActive = true;
    public boolean videoActive = true;
    /** Set with the receive toggles: the user turned the audio (or the video, videoRxOff) off. */
    public boolean audioRxOff;
    public boolean videoRxOff;
    /** The user's microphone is muted. */
    public boolean micMuted;
    /** The user stopped sending the camera. */
    public boolean cameraStopped;
    final List<CallListener> callListeners = new CopyOnWriteArrayList<>();

    /** The user is in a channel's call: in a channel, with the engine registered. */
    public boolean isInCall() {
        return channelId != null && audioEnabled;
    }

    public void addCallback(CallListener listener) {
        callListeners.add(listener);
    }

    public void removeListener(CallListener listener) {
        callListeners.remove(listener);
    }

    private void callStateChanged() {
        for (CallListener listener : callListeners) {
            listener.onStateChanged(audioActive, videoActive);
        }
    }

    public void requestAudioRx(boolean on) {
        audioActive = on;
        callStateChanged();
    }

    public void setVideoRx(boolean on) {
        videoActive = on;
        callStateChanged();
    }

    public void muteAudio() {
        micMuted = true;
        if (engine != null) {
            engine.setMuted(true);
        }
        callStateChanged();
    }

    public void unmuteAudio() {
        micMuted = false;
        if (engine != null) {
            engine.setMuted(false);
        }
        callStateChanged();
    }

    /** A reply {"body": {"topic" or "name", "favorite"?}} confirms the key: it names it and does not unfavourite it. */
    public boolean isSubscribedTopic(Object reply, String key) {
        JSONObject body = reply instanceof JSONObject ? ((JSONObject) reply).optJSONObject("body") : null;
        return body != null && key != null && key.equals(body.optString("topic", body.optString("name")))
                && body.optBoolean("favorite", true);
    }

    /** Sends a chat line to a user: a private line over the room server's link. */
    public void sendChatLine(String line, Object to, boolean notify) {
        getServiceHelper().session.client.sendMessage(line, String.valueOf(to), ChatMode.CHAT_MSG_MODE_PRIVMSG);
    }

    // ---- Shared YouTube player: the room's "yt" playlist

    /** The room's shared YouTube player; the room hands it the channel's "yt" JSON (updatePlaylist). */
    public final VideoPlayer mediaPlayer = new VideoPlayer();

    /**
     * The shared video ended, paused or went away: the pending refresh of the session and the
     * presence is dropped and they are sent now, on the main thread (the player calls this from the
     * page's thread).
     */
    public void resetAndRefresh() {
        handler.removeCallbacks(refresh);
        refreshScheduled = false;
        handler.post(refresh);
    }

    /**
     * The playlist as edited on this device ("yt" JSON, null once emptied): the player takes it, and
     * it goes to the room the user is in as the room's topic, which the other members' players take.
     */
    public void sendPlaylist(String json) {
        mediaPlayer.updatePlaylist(json);
        ChatController room = getServiceHelper();
        if (room.channel != null) {
            room.session.client.sendMessage(json == null ? "" : json, "#" + room.channel, ChatMode.CHAT_MSG_MODE_TOPIC);
        }
    }

    /**
     * Asks the chat service for the messages waiting there: a new link says hello, after which the
     * service sends them; an open one asks again (all: also those already sent once).
     */
    public void requestMessages(boolean all) {
        if (!isSessionReady()) {
            return;
        }
        if (chatClient == null || chatClient.closed || !apiClient.token.equals(chatClient.token)) {
            if (chatClient != null) {
                chatClient.close();
            }
            chatClient = new ChatServiceLink(chatReceiver);
            chatClient.connect(apiClient, config.getChatUrl());
            return;
        }
        ChatPacket packet = new ChatPacket(ChatAction.LOAD_MSGS);
        packet.all = all;
        chatClient.sendPacket(packet);
    }

    /** Handles a packet from the chat service; one it keeps until acknowledged (pushSeq) is acknowledged. */
    public void onChatPacket(ChatServiceLink link, ChatPacket packet, JSONObject json) {
        onCallPacket(packet);
        if (packet.action == ChatAction.SEND_MSG) {
            receiveMessage(packet, json);
        } else if (packet.action == ChatAction.NOTIFY_MSG_STATUS) {
            for (long id : packet.ids) {
                setMessageStatus(id, Integer.parseInt(packet.code));
            }
        } else if (packet.action == ChatAction.RENEW_MEDIA) {
            renewMedia(packet, json.optJSONArray("msgs"));
        } else if (packet.action == ChatAction.NOTIFICATION && "invite".equals(packet.code)) {
            receiveInvite(packet.text);
        } else if (packet.action == ChatAction.NOTIFICATION && "match".equals(packet.code)) {
            onMatchPoll(packet.target, packet.text);
        } else if (packet.action == ChatAction.NOTIFICATION) {
            onChatNotice(packet.target.toLowerCase(Locale.ROOT), packet.text);
        }
        if (packet.pushSeq != 0) {
            ChatPacket ack = new ChatPacket(ChatAction.PUSH_ACK);
            ack.pushSeq = packet.pushSeq;
            link.sendPacket(ack);
        }
    }

    /** Stores a message that came in (once), tells the sender it arrived, and tells the screens. */
    void receiveMessage(ChatPacket packet, JSONObject json) {
        ChatMessage message = ChatMessage.received(packet, json);
        if (!ChatMessage.query("remote_id = ? AND sender = ?", String.valueOf(message.remoteId), message.sender).isEmpty()) {
            return;
        }
        if (message.isGroup && ApiHelper.ChatSettings.findGroup(message.chatId) == null) {
            ApiHelper.instance.getWritableDatabase().execSQL("INSERT OR IGNORE INTO my_groups (id) VALUES (?)", new Object[]{message.chatId});
            fetchGroup(message.chatId, null);
        }
        message.status = Event.MessageStatus.CLIENT_RECEIVED.ordinal();
        message.store();
        sendMessageStatus(Collections.singletonList(message), message.status);
        notifyChat(message.toEvent());
    }

    /** Tells the senders of these received messages their new status (4 received, 5 read); groups take none. */
    void sendMessageStatus(List<ChatMessage> messages, int status) {
        ChatPacket packet = new ChatPacket(ChatAction.SEND_MSG_STATUS);
        packet.code = String.valueOf(status);
        for (ChatMessage message : messages) {
            if (!message.isGroup) {
                packet.ids.add(message.remoteId);
            }
        }
        if (!packet.ids.isEmpty() && chatClient != null) {
            chatClient.sendPacket(packet);
        }
    }

    /** The user read the chat: its received messages are marked read, here and for their senders. */
    public void markRead(String chatId) {
        List<ChatMessage> unread = ChatMessage.query("target_user = ? AND direction = 2 AND status < 5", chatId);
        for (ChatMessage message : unread) {
            message.save("status", 5);
        }
        sendMessageStatus(unread, 5);
    }

    /** A sent message's new status; a status never goes back. */
    public void setMessageStatus(long id, int status) {
        ApiHelper.instance.getWritableDatabase().execSQL("UPDATE my_private_message SET status = ? WHERE id = ? AND direction = 1 AND status < ?",
                new Object[]{status, id, status});
        if (connectionListener != null) {
            connectionListener.onMessageStatusChanged(id, Event.MessageStatus.values()[status], false);
        }
    }

    /**
     * Sends a message (store: a new one, stored first; else a stored one again): a media file is
     * uploaded first. A closed link to the chat service is opened again first.
     */
    public void sendMessage(ChatMessage message, boolean store) {
        if (chatClient == null || chatClient.closed) {
            requestMessages(false);
        }
        message.status = Event.MessageStatus.SENDING.ordinal();
        if (store) {
            message.store();
        } else {
            message.save("status", message.status);
        }
        ChatPacket packet = new ChatPacket(ChatAction.SEND_MSG);
        packet.target = message.chatId;
        packet.group = message.isGroup;
        packet.sequence = message.id;
        boolean sent = chatClient != null && !chatClient.closed;
        if ((message.type == 2 || message.type == 3 || message.type == 5) && message.fileId == null) {
            sent = sent && chatClient.webserver != null;
            if (sent) {
                ChatServiceLink.retryMediaUpload(chatClient, message, packet);
            }
        } else {
            packet.pending.add(message);
            sent = sent && chatClient.sendPacket(packet);
        }
        if (!sent) {
            message.status = Event.MessageStatus.FAILED.ordinal();
            message.save("status", message.status);
        }
        notifyChat(message.toEvent());
    }

    /** Tells the user with this nick that this user is typing ("TYPING") or recording ("RECORDING"). */
    public void sendChatNotice(String nick, String text) {
        ChatPacket packet = new ChatPacket(ChatAction.NOTIFICATION);
        packet.target = nick;
        packet.text = text;
        if (chatClient != null) {
            chatClient.sendPacket(packet);
        }
    }

    /** Another user types, records, comes online or goes offline; a typing or recording mark lasts INDICATOR_MS. */
    void onChatNotice(final String nick, String text) {
        if ("ONLINE".equals(text) || "OFFLINE".equals(text)) {
            if ("ONLINE".equals(text)) {
                onlineUsers.add(nick);
            } else {
                onlineUsers.remove(nick);
            }
            if (connectionListener != null) {
                connectionListener.onContactChanged(nick);
            }
            return;
        }
        final Set<String> marks = "RECORDING".equals(text) ? recordingUsers : typingUsers;
        final String key = text + " " + nick;
        marks.add(nick);
        indicatorTimes.put(key, System.currentTimeMillis());
        dispatchNotice(nick, text);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Long last = indicatorTimes.get(key);
                if (last != null && System.currentTimeMillis() - last >= INDICATOR_MS) {
                    indicatorTimes.remove(key);
                    marks.remove(nick);
                    dispatchNotice(nick, "");
                }
            }
        }, INDICATOR_MS);
    }

    private void dispatchNotice(String nick, String text) {
        dispatchEvent(Event.Type.NOTIFICATION_CTCP, text, nick);
    }

    /** Hands a chat event to the screen in front and tells the data listeners that the conversations changed. */
    public void notifyChat(Event event) {
        event.type = Event.Type.NOTIFICATION_CHAT;
        dispatchEvent(event);
        for (DataChangeListener listener : dataListeners) {
            listener.onConversationsUpdated();
        }
    }

    /**
     * A file the other user cannot fetch any more: without msgs it is their request for a fresh link
     * to a file this user sent (the file's meta says whether it is still there, else it is uploaded
     * again; RenewMediaCallback); with msgs it is the answer, and the file is fetched again.
     */
    void renewMedia(ChatPacket packet, JSONArray msgs) {
        if (msgs == null) {
            List<ChatMessage> sent = ChatMessage.query("file_id = ? AND direction = 1", packet.fileId);
            if (!sent.isEmpty() && chatClient != null) {
                ChatPacket reply = new ChatPacket(ChatAction.RENEW_MEDIA);
                reply.target = packet.target;
                reply.fileId = packet.fileId;
                apiClient.getFileMeta(packet.fileId, new RenewMediaCallback(chatClient, sent.get(0), reply));
            }
            return;
        }
        JSONObject renewed = msgs.optJSONObject(0);
        for (ChatMessage message : ChatMessage.query("file_id = ? AND direction = 2", packet.fileId)) {
            removeDownload(message);
            message.setFileId(renewed.optString("file_id"), true);
            message.setFileUrl(renewed.optString("file_url"), true);
            dispatchMessage(message);
        }
    }

    /** Downloads a media message's file into the media folder; an expired one is asked of its sender again. */
    public void dispatchMessage(final ChatMessage message) {
        downloads.add(message);
        apiClient.downloadFile(message.fileUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.code() == 404) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ChatPacket packet = new ChatPacket(ChatAction.RENEW_MEDIA);
                                packet.target = message.sender;
                                packet.fileId = message.fileId;
                                if (chatClient == null || !chatClient.sendPacket(packet)) {
                                    done(null);
                                }
                            }
                        });
                        return;
                    }
                    File file = null;
                    if (response.isSuccessful()) {
                        file = new File(makeFilePath(message, message.fileUrl));
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            out.write(response.body().bytes());
                        } finally {
                            out.close();
                        }
                    }
                    done(file);
                } finally {
                    response.close();
                }
            }

            void done(final File file) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDownload(message);
                        if (file != null) {
                            message.setFilePath(file.getPath(), true);
                        }
                        notifyChat(message.toEvent());
                    }
                });
            }
        });
    }

    void removeDownload(ChatMessage message) {
        for (ChatMessage download : downloads) {
            if (download.id == message.id) {
                downloads.remove(download);
            }
        }
    }

    /** Whether a download of this chat's media is running. */
    public boolean containsChatId(Object chatId) {
        for (ChatMessage download : downloads) {
            if (download.chatId.equals(chatId)) {
                return true;
            }
        }
        return false;
    }

    /** Where a media message's file is kept: the media folder, under the file's id and its name (else endPath's last part). */
    public String makeFilePath(ChatMessage media, String endPath) {
        File folder = mediaFolder();
        folder.mkdirs();
        return new File(folder, media.fileId + "_" + (media.name != null ? media.name : new File(String.valueOf(endPath)).getName())).getPath();
    }

    /** The time on the chat service's clock. */
    public long getCurrentTime() {
        return getTimeSinceSync();
    }

    /** Asks for the user's groups and stores them; a stored group no longer among them is marked left. */
    public void fetchGroups() {
        if (!isSessionReady()) {
            return;
        }
        apiClient.requestGroups(new ApiCallback() {
            @Override
            public void onSuccess(Object result, ActivityEvent.NotificationType type) throws JSONException {
                JSONArray groups = ((JSONObject) result).getJSONArray("body");
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < groups.length(); i++) {
                    ids.add(saveGroup(groups.getJSONObject(i)));
                }
                for (Conversation c : ApiHelper.instance.getConversations()) {
                    if (c.isGroup && !ids.contains(c.name)) {
                        ApiHelper.chatSettings.setFlag(c.name, true);
                    }
                }
                notifyChat(new Event());
            }
        });
    }

    /** Asks for one group and stores it (one the server does not show this user is marked left), then dispatches the event, if any. */
    public void fetchGroup(final String groupId, final Event event) {
        apiClient.requestGroupInfo(groupId, new ApiCallback() {
            @Override
            public void onSuccess(Object result, ActivityEvent.NotificationType type) throws JSONException {
                saveGroup(((JSONObject) result).getJSONObject("body"));
                done();
            }

            @Override
            public void onFailure(ApiRequest request, Object result, ActivityEvent.NotificationType type) {
                if (request.statusCode == 404) {
                    ApiHelper.chatSettings.setFlag(groupId, true);
                }
                done();
            }

            void done() {
                Group group = ApiHelper.instance.getGroup(groupId);
                for (DataChangeListener listener : dataListeners) {
                    listener.onGroupUpdated(group);
                }
                if (event != null) {
                    dispatchEvent(event);
                }
            }
        });
    }

    /** Stores a group as the server gives it ({id, name, broadcast, admin, mute, members: [{nick, name}]}); its id. */
    String saveGroup(JSONObject group) throws JSONException {
        String id = group.getString("id");
        SQLiteDatabase db = ApiHelper.instance.getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO my_groups (id) VALUES (?)", new Object[]{id});
        db.execSQL("UPDATE my_groups SET name = ?, is_admin = ?, is_broadcast = ?, muted = ?, has_left = 0 WHERE id = ?",
                new Object[]{group.optString("name"), group.optBoolean("admin") ? 1 : 0, group.optBoolean("broadcast") ? 1 : 0,
                        group.optBoolean("mute") ? 1 : 0, id});
        db.execSQL("DELETE FROM my_group_member WHERE group_id = ?", new Object[]{id});
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            db.execSQL("INSERT OR IGNORE INTO my_group_member (group_id, nick) VALUES (?, ?)", new Object[]{id, member.getString("nick")});
            saveUser(db, member.getString("nick"), member.isNull("name") ? null : member.getString("name"));
        }
        return id;
    }

    // ---- Calls: private audio and video calls, rung and answered over the chat service

    /** The call's audio route on this device. */
    public final AudioConfig audioConfig = new AudioConfig();
    /** The other users of the private call (ringing or in it), by nick; it is audio only or video. */
    public final ArrayList<String> callUsers = new ArrayList<>();
    public boolean callAudioOnly;
    boolean callActive;

    /** The device's audio route: a Bluetooth headset, the communication mode. */
    public class AudioConfig {
        AudioManager audio() {
            return (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        }

        /** A Bluetooth headset is connected. */
        public boolean isAvailable() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        }

        /** The call's audio goes to the Bluetooth headset. */
        public boolean isBluetoothConnected() {
            return audio().isBluetoothScoOn();
        }

        /** The call's audio is up (the device is in communication mode). */
        public boolean isActive() {
            return audio().getMode() == AudioManager.MODE_IN_COMMUNICATION;
        }

        public void setBluetooth(boolean on) {
            audio().setBluetoothScoOn(on);
        }
    }

    /** A private call is up (answered). */
    public boolean isActiveSession() {
        return callActive;
    }

    /** Rings the users over the chat service (wakeUp, code "audio" or "video"). */
    void placeCall(ArrayList<String> nicks, boolean audioOnly) {
        callUsers.clear();
        callUsers.addAll(nicks);
        callAudioOnly = audioOnly;
        for (String nick : nicks) {
            sendCallPacket(ChatAction.WAKE_UP, nick, audioOnly ? "audio" : "video");
        }
    }

    void sendCallPacket(ChatAction action, String nick, String code) {
        ChatPacket packet = new ChatPacket(action);
        packet.target = nick;
        packet.code = code;
        if (chatClient != null) {
            chatClient.sendPacket(packet);
        }
    }

    /** The user answers the ringing call: the caller hears callAnswer, the call is up and its screen opens. */
    public void answerCall(Activity from) {
        sendCallPacket(ChatAction.CALL_ANSWER, callUsers.get(0), null);
        setCallActive(true);
        from.startActivity(new Intent().setClassName(from, "tv.ip.my.activities.CallActivity")
                .putStringArrayListExtra("EXTRA_USERS", callUsers).putExtra("EXTRA_AUDIO_ONLY", callAudioOnly));
    }

    /** Declines, stops ringing or hangs up: the others hear callCancel and the call ends. */
    public void endCall() {
        for (String nick : callUsers) {
            sendCallPacket(ChatAction.CALL_CANCEL, nick, null);
        }
        callUsers.clear();
        setCallActive(false);
    }

    /** Starts or ends the call's audio in the engine and the device; the screen in front hears onCallingChanged. */
    void setCallActive(boolean active) {
        callActive = engine != null && engine.setCall(active);
        AudioManager audio = audioConfig.audio();
        audio.setMode(callActive ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        if (!callActive) {
            audio.setSpeakerphoneOn(false);
            audio.setBluetoothScoOn(false);
        }
        if (connectionListener != null) {
            connectionListener.onCallingChanged(callActive);
        }
    }

    /** The loudspeaker, through the engine (only in a call); whether it is on. */
    public boolean setSpeaker(boolean on) {
        boolean speaker = engine != null && engine.setSpeaker(on);
        audioConfig.audio().setSpeakerphoneOn(speaker);
        return speaker;
    }

    /** A call packet (target: the other user): a call rings here, or one rung from here is answered or refused. */
    void onCallPacket(ChatPacket packet) {
        if (packet.action == ChatAction.WAKE_UP) {
            callUsers.clear();
            callUsers.add(packet.target);
            callAudioOnly = "audio".equals(packet.code);
            application.startActivity(new Intent().setClassName(application, "tv.ip.my.activities.MyIncomingCallActivity")
                    .putExtra("EXTRA_USER", packet.target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (packet.action == ChatAction.CALL_ANSWER && callUsers.contains(packet.target)) {
            setCallActive(true);
        } else if (packet.action == ChatAction.CALL_CANCEL && callUsers.remove(packet.target)) {
            setCallActive(callActive && !callUsers.isEmpty());
        }
    }

    // ---- Main screen and drawer: the user's info and relations, invites, the server's names

    /**
     * Asks for the user's info and relations (the followers, the users followed) and stores them:
     * the role, the invite token (the "invite_token" setting), the follower and following marks;
     * then tells the screen in front (NOTIFICATION_GET_USER_INFO with the user, and
     * NOTIFICATION_GET_USER_RELATIONS_FROM).
     */
    public void loadUserData() {
        apiClient.fetchUserInfo(apiClient.login, new ApiCallback() {
            @Override
            public void onSuccess(Object result, ActivityEvent.NotificationType type) {
                JSONObject user = (JSONObject) result;
                config.setRole(user.optString("role"), true);
                ApiHelper.instance.putString("invite_token", user.optString("invite_token", null));
                dispatchEvent(Event.Type.NOTIFICATION_GET_USER_INFO, null, user);
            }
        });
        for (final boolean followers : new boolean[]{true, false}) {
            apiClient.loadRelations(followers, new ApiCallback() {
                @Override
                public void onSuccess(Object result, ActivityEvent.NotificationType type) throws JSONException {
                    JSONArray users = ((JSONObject) result).getJSONArray("body");
                    storeRelations(followers ? "follower" : "following", users);
                    dispatchEvent(Event.Type.NOTIFICATION_GET_USER_RELATIONS_FROM, null, users);
                }
            });
        }
    }

    /** Marks exactly these users ([{nick, name}]) in the column (follower or following) of the local store. */
    public static void storeRelations(String column, JSONArray list) throws JSONException {
        SQLiteDatabase db = ApiHelper.instance.getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("UPDATE my_user SET " + column + " = 0");
            for (int i = 0; i < list.length(); i++) {
                JSONObject user = list.getJSONObject(i);
                String nick = user.getString("nick");
                saveUser(db, nick, user.isNull("name") ? null : user.getString("name"));
                db.execSQL("UPDATE my_user SET " + column + " = 1 WHERE nick = ?", new Object[]{nick});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Keeps a user the server sent: a row for a new one, and the server's name (when it sends one) over the row's. */
    static void saveUser(SQLiteDatabase db, String nick, String name) {
        db.execSQL("INSERT OR IGNORE INTO my_user (nick) VALUES (?)", new Object[]{nick});
        db.execSQL("UPDATE my_user SET name = IFNULL(?, name) WHERE nick = ?", new Object[]{name, nick});
    }

    /** An invite the chat service brought (a group's admin added the user): kept unread in my_invite, and told to the screen in front. */
    void receiveInvite(String id) {
        ApiHelper.instance.getWritableDatabase().execSQL("INSERT OR REPLACE INTO my_invite (id) VALUES (?)", new Object[]{id});
        dispatchEvent(Event.Type.N0TIFICATION_INVITE, id, null);
    }

    /** Hands an event of this type, with its text and payload, to the screen in front. */
    void dispatchEvent(Event.Type type, String text, Object payload) {
        Event event = new Event();
        event.type = type;
        event.text = text;
        event.payload = payload;
        dispatchEvent(event);
    }

    // ---- Room users, camera requests and private lines: the room server's part on the
    // class and video screens

    /** The private lines that ask the room's operators for the camera, and that withdraw the request: "name\u0001room". */
    static final String TX_REQUEST = "MEDIATXREQ";
    static final String TX_WITHDRAWN = "MEDIATXCANCEL";

    /**
     * The members of the room the user is in, as the room server tells them (nick, true for
     * operators): they become the channel's users (activeChannels; an entry kept keeps its join
     * time and marks), and the screen in front hears onContactChanged.
     */
    public void setRoomUsers(Map<String, Boolean> users) {
        List<CallInfo> members = new ArrayList<>();
        for (Map.Entry<String, Boolean> user : users.entrySet()) {
            CallInfo member = new CallInfo(user.getKey());
            int known = activeChannels.indexOf(member);
            if (known >= 0) {
                member = activeChannels.get(known);
            } else {
                member.online = true;
                member.timestamp = getTimeSinceSync();
            }
            member.highlighted = user.getValue();
            FavoriteInfo contact = ApiHelper.ChatSettings.getContact(member.name);
            member.favorite = contact != null && contact.favorite;
            members.add(member);
        }
        activeChannels.clear();
        activeChannels.addAll(members);
        if (connectionListener != null) {
            connectionListener.onContactChanged(null);
        }
    }

    /** Tells the operators of the room the user is in (but the user) of the camera request, or of its end. */
    void tellOperators(String request) {
        for (Map.Entry<String, Boolean> user : getServiceHelper().session.channelDb.users.entrySet()) {
            if (user.getValue() && !user.getKey().equalsIgnoreCase(localChannelName())) {
                sendChatLine(request + "\u0001" + channelId, user.getKey(), false);
            }
        }
    }

    /**
     * A private line from a user over the room server: a camera request (or its end) marks the
     * member (flagged) for the operator, and the screen in front hears onContactChanged; each line
     * goes to the screen in front as a CTCP event (payload: the sender).
     */
    public void onChatLine(String from, String line) {
        String kind = line.split("\u0001")[0];
        if (kind.equals(TX_REQUEST) || kind.equals(TX_WITHDRAWN)) {
            for (CallInfo member : activeChannels) {
                if (member.name.equalsIgnoreCase(from)) {
                    member.flagged = kind.equals(TX_REQUEST);
                }
            }
            if (connectionListener != null) {
                connectionListener.onContactChanged(from);
            }
        }
        dispatchEvent(Event.Type.NOTIFICATION_CTCP, line, from);
    }

    // ---- Profile and match polls: the incomplete profile, polls opened in a channel

    /** The server said the signed-in user's profile is incomplete (need_complete_profile_key), and it is not completed yet. */
    public boolean needsProfile() {
        return isSessionReady() && Boolean.TRUE.equals(ApiHelper.instance.getBooleanPref("need_complete_profile_key"));
    }

    /** Asks whether the signed-in user's profile is complete: one the server refuses as incomplete (403) opens the screen that completes it. */
    public void checkProfile(final Activity from) {
        apiClient.loadSelectedItems(new ApiCallback() {
            @Override
            public void onError(ApiRequest request, Object result, ActivityEvent.NotificationType type) {
                if (request.statusCode == 403) {
                    super.onError(request, result, type);
                }
            }

            @Override
            public void onProfileIncomplete(Object result, ActivityEvent.NotificationType type) {
                ApiHelper.ChatSettings.updatePreference("need_complete_profile_key");
                launchRegistration(from);
            }
        });
    }

    /** A match poll opened for the user in the channel is kept pending; the channel's screen, when in front, opens it. */
    void onMatchPoll(String channel, String pollId) {
        ApiHelper.ChatSettings.updateMatchState(channel, 1, pollId);
        if (activity instanceof MyVideoActivity && channel.equals(((MyVideoActivity) activity).channelId)) {
            ((MyVideoActivity) activity).checkPendingMatch();
        }
    }
}
