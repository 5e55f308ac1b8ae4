package stubs.api;

import stubs.api.ApiServer.Account;
import stubs.api.ApiServer.Call;
import stubs.api.ApiServer.Reply;

/**
 * Part of the stand-in API server (see ApiServer): accounts and sessions. Nick check, third-party
 * login (a code and a birth date), project login (nick and password), registration of a nick
 * (which completes the profile), user info, the profile's chosen items (refused while the profile
 * is incomplete) and logout.
 */
final class AccountsApi {

    /** A nick starts with a letter or "_" and goes on with letters, digits, "_", "." or "-": 5 to 40 in all. */
    static final String NICK = "[\\p{L}_][\\p{L}\\p{N}_.-]{4,39}";

    private AccountsApi() {
    }

    static void install(final ApiServer server) {
        // 200 with the nick when it is taken, 404 when it is free.
        server.route("GET", "/nick/{nick}", call -> {
            Account account = byNick(server, call.param("nick"));
            return account == null ? Reply.errors(404, "nick", "not found")
                    : Reply.json(200, Json.object("nick", account.nick, "name", account.name));
        });

        // Third-party login: 401 for a code the server does not know, 403 for a wrong birth date.
        server.route("POST", "/user/authenticate", call -> {
            Account account = server.accounts.get(call.field("login"));
            if (account == null) {
                return Reply.errors(401, "login", "not found");
            }
            if (!account.password.equals(call.field("password"))) {
                return Reply.errors(403, "password", "wrong credentials");
            }
            return loggedIn(server, account);
        });

        // Project login with the nick and password.
        server.route("POST", "/user/login", call -> {
            Account account = byNick(server, call.field("nick"));
            if (account == null || !account.password.equals(call.field("password"))) {
                return Reply.errors(401, "nick", "wrong credentials");
            }
            return loggedIn(server, account);
        });

        // Gives the logged-in account a nick: 204 (no body) when it already has that nick.
        server.route("POST", "/device/{device}/register", call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            if (!account.password.equals(call.field("password"))) {
                return Reply.errors(403, "password", "wrong credentials");
            }
            String nick = call.field("nick");
            if (nick == null || !nick.matches(NICK)) {
                return Reply.errors(400, "nick", "invalid");
            }
            if (nick.equalsIgnoreCase(account.nick)) {
                return Reply.empty(204);
            }
            if (byNick(server, nick) != null) {
                return Reply.errors(409, "nick", "duplicate");
            }
            account.nick = nick;
            account.name = call.field("name");
            if (call.field("email") != null) {
                account.email = call.field("email");
            }
            account.deviceToken = call.field("device_token");
            account.profileIncomplete = false;
            return Reply.json(200, account.toJson());
        });

        server.route("GET", "/device/{device}/user", call -> {
            Account account = server.session(call);
            return account == null ? ApiServer.noSession() : Reply.json(200, account.toJson());
        });

        // The items the user chose for the profile; 403 while the profile is incomplete.
        server.route("GET", "/device/{device}/user/selected", call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            return account.profileIncomplete ? Reply.errors(403, "profile", "incomplete") : Reply.json(200, account.selected);
        });

        server.route("POST", "/device/{device}/logout", call -> {
            if (server.session(call) == null) {
                return ApiServer.noSession();
            }
            server.sessions.remove(call.token);
            return Reply.json(200, Json.object());
        });
    }

    static Account byNick(ApiServer server, String nick) {
        for (Account account : server.accounts.values()) {
            if (account.nick != null && account.nick.equalsIgnoreCase(nick)) {
                return account;
            }
        }
        return null;
    }

    /** A new session: its token, the account's login and nick, and the admin flag. */
    private static Reply loggedIn(ApiServer server, Account account) {
        return Reply.json(200, Json.object("token", server.openSession(account), "login", account.login,
                "nick", account.nick, "admin", account.admin));
    }
}
