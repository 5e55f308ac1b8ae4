package stubs.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.api.ApiServer.Account;
import stubs.api.ApiServer.Reply;

/**
 * Part of the stand-in API server (see ApiServer): the main screen's calls. The user search (a
 * page of 20 accounts with a nick whose nick or name holds the text), the device's push token, and
 * the user's classes (rooms) and live channels, kept on the account (Account.rooms,
 * Account.channels, each entry {"id", "name", "title", "priority", "operator"}).
 */
final class MainScreenApi {

    static final int PAGE_SIZE = 20;

    private MainScreenApi() {
    }

    static void install(final ApiServer server) {
        // {"body": [{"nick", "name", "avatar_id"}]}, page from 0; an empty page past the end.
        server.route("GET", "/user/search", call -> {
            if (server.session(call) == null) {
                return ApiServer.noSession();
            }
            String text = call.param("q") == null ? "" : call.param("q").toLowerCase(Locale.ROOT);
            int page = call.param("page") == null ? 0 : Integer.parseInt(call.param("page"));
            List<Object> found = new ArrayList<>();
            for (Account account : server.accounts.values()) {
                if (account.nick != null && (account.nick.toLowerCase(Locale.ROOT).contains(text)
                        || (account.name != null && account.name.toLowerCase(Locale.ROOT).contains(text)))) {
                    found.add(Json.object("nick", account.nick, "name", account.name, "avatar_id", account.nick));
                }
            }
            int from = Math.min(found.size(), page * PAGE_SIZE);
            return Reply.json(200, Json.object("body", found.subList(from, Math.min(found.size(), from + PAGE_SIZE))));
        });

        // The device's push token for the session's account.
        server.route("PUT", "/device/{device}/token", call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            account.deviceToken = call.field("device_token");
            return Reply.json(200, Json.object("device_token", account.deviceToken));
        });

        // {"body": {"rooms": [...], "channels": [...]}} for the session of the mas_token.
        server.route("GET", "/room/user", call -> {
            Account account = server.session(call);
            return account == null ? ApiServer.noSession()
                    : Reply.json(200, Json.object("body", Json.object("rooms", account.rooms, "channels", account.channels)));
        });
    }
}
