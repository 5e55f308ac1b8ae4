package stubs.api;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import stubs.api.ApiServer.Account;
import stubs.api.ApiServer.Reply;

/**
 * Part of the stand-in API server (see ApiServer): the class screen's room password and the room's
 * time (ms), which only an operator of the room (its entry in the account's rooms or channels has
 * "operator": true) may set. Favourites and push topics are ChannelApi's.
 */
public final class ClassesApi {

    private static final Map<ApiServer, ClassesApi> INSTALLED = new WeakHashMap<>();

    /** Each room's password and time, by room id. */
    public final Map<String, String> roomPasswords = new HashMap<>();
    public final Map<String, Long> roomTimes = new HashMap<>();

    private ClassesApi() {
    }

    public static synchronized ClassesApi of(ApiServer server) {
        return INSTALLED.get(server);
    }

    static void install(final ApiServer server) {
        final ClassesApi api = new ClassesApi();
        synchronized (ClassesApi.class) {
            INSTALLED.put(server, api);
        }

        // {"password", "room_password", "time"} from an operator of the room -> {"body": {"id", "room_password", "time"}}
        server.route("PUT", "/channel/{channel}", call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            String channel = call.param("channel");
            if (!isOperator(account, channel)) {
                return Reply.errors(403, "channel", "not operator");
            }
            api.roomPasswords.put(channel, call.field("room_password"));
            api.roomTimes.put(channel, Long.valueOf(call.field("time")));
            return Reply.json(200, Json.object("body", Json.object("id", channel, "room_password", api.roomPasswords.get(channel),
                    "time", api.roomTimes.get(channel))));
        });
    }

    /** The account's entry for the room (in its rooms or channels) says it is an operator. */
    public static boolean isOperator(Account account, String room) {
        for (Object entry : account.rooms) {
            if (operatorOf(entry, room)) {
                return true;
            }
        }
        for (Object entry : account.channels) {
            if (operatorOf(entry, room)) {
                return true;
            }
        }
        return false;
    }

    private static boolean operatorOf(Object entry, String room) {
        Map<?, ?> map = (Map<?, ?>) entry;
        return room.equals(map.get("id")) && Boolean.TRUE.equals(map.get("operator"));
    }
}
