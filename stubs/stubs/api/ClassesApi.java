package stubs.api;

import java.util.HashMap;
import java.util.Map;

import stubs.api.ApiServer.Account;
import stubs.api.ApiServer.Reply;

/**
 * Part of the stand-in API server (see ApiServer): the class screen's room password, which only an
 * operator of the room (its entry in the account's rooms or channels has "operator": true) may set.
 * Favourites and push topics are ChannelApi's.
 */
public final class ClassesApi {

    private ClassesApi() {
    }

    static void install(final ApiServer server) {
        final Map<String, String> roomPasswords = new HashMap<>();

        // {"password", "room_password", "time"} from an operator of the room -> {"body": {"id", "room_password"}}
        server.route("PUT", "/channel/{channel}", call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            String channel = call.param("channel");
            if (!isOperator(account, channel)) {
                return Reply.errors(403, "channel", "not operator");
            }
            roomPasswords.put(channel, call.field("room_password"));
            return Reply.json(200, Json.object("body", Json.object("id", channel, "room_password", roomPasswords.get(channel))));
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
