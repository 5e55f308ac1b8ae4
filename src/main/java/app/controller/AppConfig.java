package app.controller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.chat.client.db.ApiHelper;
import platform.client.common.util.MainTab;
import tv.ip.aulaam.R;

/**
 * The app's configuration: the servers it talks to, as saved in the server settings dialog (or
 * built from the domain when never saved), the current user, and the flags the screens read.
 */
public class AppConfig {

    /** The SIP port used when none is saved or 0 is typed. */
    public static final int DEFAULT_PORT = 5060;

    public static final int myPid = android.os.Process.myPid();

    /** The name the default servers are built from. */
    public final String domain;
    public boolean guestMode;
    public boolean logoutEnabled = true;
    public boolean forceFullscreenMode;
    public boolean groupActionsDisabled;

    /** The server settings dialog's choices; the last one is the user-defined server. */
    public final ArrayList<String> servers = new ArrayList<>();

    public String sipServer;
    public int sipPort;
    /** The API ("MAS") server. */
    public String masUrl;
    public String quizUrl;
    /** The content server: avatars, images and files. */
    public String contentUrl;
    public String cssNick;
    public String ppcsNick;

    public final User currentUser = new User();

    /** The logged-in user as the profile shows it. */
    public static class User {
        public String userId;
        public String name = "";
        public String status = "";

        public String getName() {
            return name;
        }
    }

    public AppConfig(Context context) {
        domain = context.getString(R.string.server_domain);
        guestMode = context.getResources().getBoolean(R.bool.guest_mode);
        servers.add(context.getString(R.string.server_automatic));
        servers.add(context.getString(R.string.server_user_defined));

        String apiUrl = String.format("https://%s-api.streaming.example", domain);
        sipServer = saved("sip_server", getServerName(0));
        // Read as text until ChatSettings reads ints (ServerSettingsSaveListener saves it with setInt).
        sipPort = Integer.parseInt(saved("irm_server_port_key", String.valueOf(DEFAULT_PORT)));
        masUrl = saved("mas_server", apiUrl);
        quizUrl = saved("quiz_server", apiUrl);
        contentUrl = saved("content_server_key", String.format("https://%s-static.streaming.example", domain));
        cssNick = saved("css_nick_key", "css");
        ppcsNick = saved("ppcs_nick_key", "ppcs");
        initMainScreen(context);
    }

    private static String saved(String key, String fallback) {
        String value = ApiHelper.ChatSettings.getString(key);
        return value == null ? fallback : value;
    }

    /** The SIP host of a choice: the saved one for the user-defined server, else the one built from the domain. */
    public String getServerName(int position) {
        return position == servers.size() - 1 ? sipServer : String.format("%s-sip.streaming.example", domain);
    }

    public int getServerPort(int position) {
        return position == servers.size() - 1 ? sipPort : DEFAULT_PORT;
    }

    /** The page of the extra ("Outros") tab: the quiz server. */
    public String getWebViewUrl() {
        return quizUrl;
    }

    /** The avatar of the user with this nick. */
    public String buildAvatarUrl(CharSequence nick) {
        return contentUrl + "/avatar/user/" + Uri.encode(String.valueOf(nick));
    }

    public String getGroupAvatarUrl(String group) {
        return contentUrl + "/avatar/group/" + Uri.encode(group);
    }

    /** A file that was uploaded to the content server. */
    public String getFileUrl(Object id) {
        return contentUrl + "/file/" + Uri.encode(String.valueOf(id));
    }

    /** An image (a group photo) on the content server. */
    public String getImageUrl(Object id) {
        return contentUrl + "/image/" + Uri.encode(String.valueOf(id));
    }

    // --- Registration (MyRegistrationActivity)

    public final LocationHelper locationHelper = new LocationHelper();

    /** Whether the user lets the app use the device's location (the location_enabled setting). */
    public static class LocationHelper {
        public boolean enabled = Boolean.parseBoolean(saved("location_enabled", "false"));

        public void setLocationEnabled(boolean enabled, boolean save) {
            this.enabled = enabled;
            if (save) {
                ApiHelper.ChatSettings.setString("location_enabled", String.valueOf(enabled));
            }
        }
    }

    // ---- Main screen

    /** The tab shown last (last_tab_key), shown again at start. */
    public MainTab lastTab = MainTab.CHANNELS;
    /** The app's version, shown in About. */
    public String versionName;
    /** Where the users' avatars are (the content server's), null without one. */
    public String avatarUrl;
    /** The user's role on the server ("user", "admin", ...), as the user-info reply gave it. */
    public String role;

    void initMainScreen(Context context) {
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
        Long tab = ApiHelper.instance.getLongPref("last_tab_key");
        if (tab != null && tab >= 0 && tab < MainTab.values().length) {
            lastTab = MainTab.values()[tab.intValue()];
        }
        avatarUrl = contentUrl == null || contentUrl.isEmpty() ? null : contentUrl + "/avatar/user/";
        role = ApiHelper.ChatSettings.getString("user_role");
    }

    /** The classes tab's icon. */
    public Drawable getClassesIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_classes_24dp);
    }

    /** The extra ("Outros") tab's icon. */
    public Drawable getExtraIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_extra_24dp);
    }

    /** A guest may not start chats, groups or invites: the main screen shows no action button. */
    public boolean isFabSuppressed() {
        return guestMode;
    }

    /** The options item is for administrators. */
    public boolean hasOptionsAccess() {
        return "admin".equals(role);
    }

    public void setRole(String role, boolean save) {
        this.role = role;
        if (save) {
            ApiHelper.ChatSettings.setString("user_role", role);
        }
    }

    /** Profiles are shown to signed-in users, not to guests. */
    public boolean canShowProfile() {
        return !guestMode;
    }

    /** The user belongs to classes the app knows (the web pages are then kept to the allowed hosts). */
    public boolean isInKnownRooms() {
        return !AppController.instance.contactsManager.rooms.isEmpty();
    }

    public ApiClient getApiClient() {
        return AppController.instance.apiClient;
    }

    // ---- Classes: the push topics of the rooms the user follows, the room server's login

    /** The login the room server knows the user by. */
    public String userLogin;

    /** Keeps the topic as the subscription of the channel the user is in. */
    public void addSubscription(String topic) {
        ApiHelper.instance.getWritableDatabase().execSQL("INSERT OR REPLACE INTO my_subscription (channel, topic) VALUES (?, ?)",
                new Object[]{AppController.instance.channelId, topic});
    }

    public void removeSubscription(String topic) {
        ApiHelper.instance.getWritableDatabase().execSQL("DELETE FROM my_subscription WHERE topic = ?", new Object[]{topic});
    }

    // ---- Profile drawer: the auto-download choices, the user's online status

    /** The four auto-download choices, in the order AutoDownloadSaveClickListener stores them. */
    public enum AutoDownloadType {
        CHAT_WIFI,
        CHAT_MOBILE,
        CHANNEL_WIFI,
        CHANNEL_MOBILE
    }

    /** Whether each media kind (images, audio, video, documents) downloads by itself, per choice. */
    public boolean[] chatWifiAutoDownload = flags("auto_download_chat_wifi_key", "true true true true");
    public boolean[] chatMobileAutoDownload = flags("auto_download_chat_mobile_key", "true true false false");
    public boolean[] channelWifiAutoDownload = flags("auto_download_channel_wifi_v3_key", "true true false false");
    public boolean[] channelMobileAutoDownload = flags("auto_download_channel_mobile_v2_key", "false false false false");

    /** A saved choice, "true false ..." as AutoDownloadSaveClickListener writes it. */
    static boolean[] flags(String key, String fallback) {
        String[] words = saved(key, fallback).split(" ");
        boolean[] flags = new boolean[words.length];
        for (int i = 0; i < words.length; i++) {
            flags[i] = Boolean.parseBoolean(words[i]);
        }
        return flags;
    }

    public final ServerApi serverApi = new ServerApi();

    /** Whether the user appears online to others (the profile's switch), kept here and on the server. */
    public static class ServerApi {
        public boolean online = Boolean.parseBoolean(saved("user_online", "true"));

        /** Sets the status; save also keeps it on this device and sends it to the server. */
        public void setStatus(boolean online, boolean save) {
            this.online = online;
            if (save) {
                ApiHelper.ChatSettings.setString("user_online", String.valueOf(online));
                AppController.instance.apiClient.updateStatus(online, null);
            }
        }
    }

    // ---- Video screen: channel topics, the video's nick labels

    /** The prefix of a channel's topic; the rest is the channel's id. */
    static final String TOPIC_PREFIX = "channel_";

    /** The users' nicks are shown on their videos. */
    public boolean nickLabelEnabled;

    /** The push topic of a channel. */
    public String getChannelTopic(String channelId) {
        return TOPIC_PREFIX + channelId;
    }

    /** The user subscribed to the topic (my_subscription). */
    public boolean isSubscribed(String topic) {
        return ApiHelper.instance.hasTopic(topic);
    }

    public void addSubscribedTopic(String topic) {
        ApiHelper.instance.addTopic(topic.substring(TOPIC_PREFIX.length()), topic);
    }

    public void removeSubscribedTopic(String topic) {
        ApiHelper.instance.removeTopic(topic);
    }

    // ---- Conversations and private chat

    /** The tints of received bubbles: a chat's, a channel's or highlighted one's, and the user's own from elsewhere. */
    public final ColorFilter chatBubbleFilter = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
    public final ColorFilter channelBubbleFilter = new PorterDuffColorFilter(0xFFFFF8E1, PorterDuff.Mode.SRC_ATOP);
    public final ColorFilter sentBubbleFilter = new PorterDuffColorFilter(0xFFDCF8C6, PorterDuff.Mode.SRC_ATOP);

    /** The chat service's WebSocket: the "chat_server" setting, else the one built from the domain. */
    public String getChatUrl() {
        return saved("chat_server", String.format("wss://%s-chat.streaming.example/chat", domain));
    }

    /** Whether an @nick in a message opens the user's profile. */
    public boolean mentionsEnabled = true;

    public boolean isMentionsEnabled() {
        return mentionsEnabled;
    }
}
