package app.util;

/**
 * An event the app's services report to the screens: the result of a login or registration
 * (token, userId, isAdmin) and the kinds of requests and messages the callbacks are told about.
 */
public class ActivityEvent {

    public String token;
    public String userId;
    public boolean isAdmin;

    /** The kind of API request a reply belongs to: the third argument of every ApiCallback call. */
    public enum NotificationType {
        NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY,
        NOTIFICATION_REMOVE_GROUP,
        NOTIFICATION_GET_CLASSES,
        NOTIFICATION_REVOKE_GROUP_TOKEN,
        NOTIFICATION_CONFIRM_MESSAGES,
        NOTIFICATION_UPDATE_GROUP,
        NOTIFICATION_GET_FILE_META,
        NOTIFICATION_UPLOAD_FILE,
        NOTIFICATION_CHECK_NICK,
        NOTIFICATION_AUTHENTICATE,
        NOTIFICATION_LOGIN,
        NOTIFICATION_REGISTER_USER,
        NOTIFICATION_GET_USER_INFO,
        NOTIFICATION_LOGOUT,
        NOTIFICATION_REMOVE_GROUP_MEMBER,
        NOTIFICATION_GET_GROUP_MEMBERS,
        NOTIFICATION_SET_FAVORITE,
        NOTIFICATION_SUBSCRIBE_TOPIC,
        NOTIFICATION_UNSUBSCRIBE_TOPIC,
        NOTIFICATION_UPDATE_CHANNEL,
        NOTIFICATION_POST_CHANNEL_MESSAGE,
        NOTIFICATION_GET_USER_AVATAR,
        NOTIFICATION_GET_MATCHES,
        NOTIFICATION_ANSWER_MATCH,
        NOTIFICATION_CREATE_GROUP,
        NOTIFICATION_GET_GROUP,
        // media library and playlists
        NOTIFICATION_GET_MEDIA,
        NOTIFICATION_UPDATE_MEDIA,
        NOTIFICATION_DELETE_MEDIA,
        NOTIFICATION_PLAYER_ACTION,
        NOTIFICATION_GET_PLAYLISTS,
        NOTIFICATION_UPDATE_PLAYLIST,
        // main screen
        NOTIFICATION_SEARCH_USERS,
        NOTIFICATION_REGISTER_DEVICE,
        // profile drawer
        NOTIFICATION_GET_PROFILE,
        NOTIFICATION_UPDATE_PROFILE,
        NOTIFICATION_GET_USER_RELATIONS,
        NOTIFICATION_CREATE_GLASS_SESSION,
        NOTIFICATION_WEB_ACCESS,
        NOTIFICATION_EXTRA_LIFE
    }

    /**
     * The kind of a chat message, by the type code the server and the local store give it. The
     * constants are declared in code order so that each one's ordinal is its code (0 to 11).
     */
    public enum Kind {
        NONE(0),
        IMAGE(1),
        AUDIO(2),
        VIDEO(3),
        LOCATION(4),
        DOCUMENT(5),
        CONTACT(6),
        PROPOSAL(7),
        LINK(8),
        NOTICE(9),
        INPUT_CHOICE(10),
        INPUT_CHOICE_MULTI(11),
        STICKER(13);

        public final int code;

        Kind(int code) {
            this.code = code;
        }

        /** The kind with this code; NONE when no kind has it. */
        public static Kind fromStatus(int status) {
            for (Kind kind : values()) {
                if (kind.code == status) {
                    return kind;
                }
            }
            return NONE;
        }
    }
}
