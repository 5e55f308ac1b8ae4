package stubs.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import stubs.api.ApiServer.Account;
import stubs.api.ApiServer.Reply;

/**
 * Part of the stand-in API server (see ApiServer): each user's favourites and push topics, and the
 * channels' messages. A channel's admin is the account whose nick is the channel's id; a message
 * is posted with the admin's password (403 otherwise). Replies come as {"body": ...}.
 */
public final class ChannelApi {

    private static final Map<ApiServer, ChannelApi> INSTALLED = new WeakHashMap<>();

    /** Favourites and topics by login; the messages (text) posted to each channel. */
    public final Map<String, Set<String>> favorites = new HashMap<>();
    public final Map<String, Set<String>> topics = new HashMap<>();
    public final Map<String, List<String>> messages = new HashMap<>();

    private ChannelApi() {
    }

    public static synchronized ChannelApi of(ApiServer server) {
        return INSTALLED.get(server);
    }

    private static Set<String> of(Map<String, Set<String>> map, String login) {
        Set<String> set = map.get(login);
        if (set == null) {
            set = new HashSet<>();
            map.put(login, set);
        }
        return set;
    }

    static void install(final ApiServer server) {
        final ChannelApi api = new ChannelApi();
        synchronized (ChannelApi.class) {
            INSTALLED.put(server, api);
        }

        // {"favorite", "group"}: the name is added to or removed from the caller's favourites.
        server.route("PUT", "/device/{device}/favorite/{name}", call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            boolean favorite = Boolean.parseBoolean(call.field("favorite"));
            synchronized (api) {
                if (favorite) {
                    of(api.favorites, account.login).add(call.param("name"));
                } else {
                    of(api.favorites, account.login).remove(call.param("name"));
                }
            }
            return Reply.json(200, Json.object("body", Json.object("name", call.param("name"), "favorite", favorite)));
        });

        server.route("PUT", "/device/{device}/topic/{topic}", call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            synchronized (api) {
                of(api.topics, account.login).add(call.param("topic"));
            }
            return Reply.json(200, Json.object("body", Json.object("topic", call.param("topic"))));
        });

        // 404 for a topic the caller is not subscribed to.
        server.route("DELETE", "/device/{device}/topic/{topic}", call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            synchronized (api) {
                if (!of(api.topics, account.login).remove(call.param("topic"))) {
                    return Reply.errors(404, "topic", "not found");
                }
            }
            return Reply.json(200, Json.object("body", Json.object("topic", call.param("topic"))));
        });

        // {"password", "text", "time"}: the channel admin's password is needed.
        server.route("POST", "/channel/{id}/message", call -> {
            if (server.session(call) == null) {
                return ApiServer.noSession();
            }
            String id = call.param("id");
            Account admin = null;
            synchronized (server) {
                for (Account account : server.accounts.values()) {
                    if (id.equalsIgnoreCase(account.nick)) {
                        admin = account;
                    }
                }
            }
            if (admin == null || !admin.password.equals(call.field("password"))) {
                return Reply.errors(403, "password", "invalid");
            }
            synchronized (api) {
                List<String> list = api.messages.get(id);
                if (list == null) {
                    list = new ArrayList<>();
                    api.messages.put(id, list);
                }
                list.add(call.field("text"));
            }
            return Reply.json(200, Json.object("body", Json.object("channel", id, "text", call.field("text"))));
        });
    }
}
