package stubs.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import stubs.api.ApiServer.Account;
import stubs.api.ApiServer.Reply;

/**
 * Part of the stand-in API server (see ApiServer): the class and channel screens' calls. The
 * user's favourites and push topics (kept per account), and a room's password, which only an
 * operator of the room (its entry in the account's rooms or channels has "operator": true) may set.
 */
public final class ClassesApi {

    private ClassesApi() {
    }

    static void install(final ApiServer server) {
        final Map<String, Set<String>> favorites = new HashMap<>();
        final Map<String, Set<String>> topics = new HashMap<>();
        final Map<String, String> roomPasswords = new HashMap<>();

        // {"favorite", "group"} -> {"body": {"name", "favorite"}}
        server.route("PUT", "/device/{device}/favorite/{name}", call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            String name = call.param("name");
            Set<String> set = favorites.computeIfAbsent(account.login, k -> new HashSet<>());
            if ("true".equals(call.field("favorite"))) {
                set.add(name);
            } else {
                set.remove(name);
            }
            return Reply.json(200, Json.object("body", Json.object("name", name, "favorite", set.contains(name))));
        });

        // PUT subscribes, DELETE unsubscribes -> {"body": {"topic", "subscribed"}}
        ApiServer.Handler topic = call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            String name = call.param("topic");
            Set<String> set = topics.computeIfAbsent(account.login, k -> new HashSet<>());
            if (call.method.equals("PUT")) {
                set.add(name);
            } else {
                set.remove(name);
            }
            return Reply.json(200, Json.object("body", Json.object("topic", name, "subscribed", set.contains(name))));
        };
        server.route("PUT", "/device/{device}/topic/{topic}", topic);
        server.route("DELETE", "/device/{device}/topic/{topic}", topic);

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
