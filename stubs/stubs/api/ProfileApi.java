package stubs.api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import stubs.api.ApiServer.Account;
import stubs.api.ApiServer.Call;
import stubs.api.ApiServer.Reply;

/**
 * Part of the stand-in API server (see ApiServer): the user's own profile (name, status text,
 * online status, extra lives), whom the user follows and who follows the user, the logins made
 * for the user's glass devices, the codes that sign the user in on the web, and one extra life a
 * day. Replies come as {"body": ...}; calls without a session get 401.
 * <p>
 * The follows are put in by the caller: ProfileApi.of(server).profile(login).following.add(nick).
 */
public final class ProfileApi {

    /** What the server keeps of one user besides the account. */
    public static final class Profile {
        public String status = "";
        public boolean online = true;
        public int lives;
        LocalDate lastLife;
        /** The nicks the user follows. */
        public final Set<String> following = new LinkedHashSet<>();
        /** The glass devices' passwords, by device id. */
        public final Map<String, String> glass = new LinkedHashMap<>();
        /** The web sign-in codes handed out. */
        public final List<String> webCodes = new ArrayList<>();
    }

    private static final Map<ApiServer, ProfileApi> INSTALLED = new WeakHashMap<>();

    private final ApiServer server;
    private final Map<String, Profile> profiles = new HashMap<>();
    private final Random random = new Random();

    private ProfileApi(ApiServer server) {
        this.server = server;
    }

    /** The profile part of this server. */
    public static synchronized ProfileApi of(ApiServer server) {
        return INSTALLED.get(server);
    }

    /** The profile of this user (login), made on first use. */
    public Profile profile(String login) {
        synchronized (server) {
            Profile profile = profiles.get(login);
            if (profile == null) {
                profile = new Profile();
                profiles.put(login, profile);
            }
            return profile;
        }
    }

    private interface ProfileHandler {
        Reply handle(Call call, Account account, Profile profile);
    }

    private void route(String method, String pattern, ProfileHandler handler) {
        server.route(method, pattern, call -> {
            Account account = server.session(call);
            return account == null ? ApiServer.noSession() : handler.handle(call, account, profile(account.login));
        });
    }

    private static Reply body(Object value) {
        return Reply.json(200, Json.object("body", value));
    }

    private static Reply profileReply(Account account, Profile profile) {
        return body(Json.object("nick", account.nick, "name", account.name, "status", profile.status,
                "online", profile.online, "lives", profile.lives));
    }

    private static Map<String, Object> user(Account account) {
        return Json.object("nick", account.nick, "name", account.name);
    }

    static void install(final ApiServer server) {
        final ProfileApi api = new ProfileApi(server);
        synchronized (ProfileApi.class) {
            INSTALLED.put(server, api);
        }

        api.route("GET", "/device/{device}/profile", (call, account, profile) -> profileReply(account, profile));

        // {"name", "status"}: what is given changes.
        api.route("PUT", "/device/{device}/profile", (call, account, profile) -> {
            if (call.field("name") != null) {
                account.name = call.field("name");
            }
            if (call.field("status") != null) {
                profile.status = call.field("status");
            }
            return profileReply(account, profile);
        });

        api.route("PUT", "/device/{device}/status", (call, account, profile) -> {
            profile.online = Boolean.parseBoolean(call.field("online"));
            return profileReply(account, profile);
        });

        // [{"nick", "name"}] of the accounts that follow the user.
        api.route("GET", "/device/{device}/follower", (call, account, profile) -> {
            List<Object> users = new ArrayList<>();
            for (Account other : server.accounts.values()) {
                if (other.nick != null && account.nick != null && api.profile(other.login).following.contains(account.nick)) {
                    users.add(user(other));
                }
            }
            return body(users);
        });

        // [{"nick", "name"}] of the accounts the user follows.
        api.route("GET", "/device/{device}/following", (call, account, profile) -> {
            List<Object> users = new ArrayList<>();
            for (String nick : profile.following) {
                Account other = AccountsApi.byNick(server, nick);
                if (other != null) {
                    users.add(user(other));
                }
            }
            return body(users);
        });

        // A new login for a glass device: {"nick", "device_id", "password"}.
        api.route("POST", "/device/{device}/glass", (call, account, profile) -> {
            String device = "glass-" + (profile.glass.size() + 1);
            String password = UUID.randomUUID().toString().substring(0, 8);
            profile.glass.put(device, password);
            return body(Json.object("nick", account.nick, "device_id", device, "password", password));
        });

        // A six-digit code that signs the user in on the web, and the page to type it in.
        api.route("POST", "/device/{device}/web", (call, account, profile) -> {
            String code = String.format("%06d", api.random.nextInt(1000000));
            profile.webCodes.add(code);
            return body(Json.object("code", code, "url", server.url() + "/web"));
        });

        // One extra life a day: {"lives"}; 409 when the day's life was given.
        api.route("POST", "/device/{device}/life", (call, account, profile) -> {
            LocalDate today = LocalDate.now();
            if (today.equals(profile.lastLife)) {
                return Reply.errors(409, "life", "already granted");
            }
            profile.lastLife = today;
            profile.lives++;
            return body(Json.object("lives", profile.lives));
        });
    }
}
