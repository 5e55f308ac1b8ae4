package stubs.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import stubs.api.ApiServer.Account;
import stubs.api.ApiServer.Call;
import stubs.api.ApiServer.Reply;

/**
 * Part of the stand-in API server (see ApiServer): match polls and other users' profiles. Each
 * user's poll (by login and poll id) holds its candidates, the nicks the user liked and skipped,
 * and how many likes it allows (matches_max); a poll nobody filled has no candidates and allows
 * none. Replies come as {"body": ...}, the poll as {"body": {"data": {...}}}.
 * <p>
 * The candidates are put in by the caller: MatchesApi.of(server).poll(login, id).addCandidate(...);
 * open(login, channel, id) opens the poll for the user in a channel.
 */
public final class MatchesApi {

    /** One user's poll. */
    public static final class Poll {
        /** How many likes the poll allows. */
        public int matchesMax;
        /** When the poll expired (ms), 0 while it is open. */
        public long expiredAt;
        final List<Map<String, Object>> candidates = new ArrayList<>();
        final List<String> likes = new ArrayList<>();
        final List<String> dislikes = new ArrayList<>();

        /** Adds a candidate (the nick of an account); age may be null, location is its parts (city, state...). */
        public Poll addCandidate(String nick, Integer age, String... location) {
            Map<String, Object> candidate = Json.object("nick", nick);
            if (age != null) {
                candidate.put("age", age);
            }
            if (location.length > 0) {
                candidate.put("location", java.util.Arrays.asList(location));
            }
            candidates.add(candidate);
            return this;
        }

        Map<String, Object> toJson() {
            return Json.object("body", Json.object("data", Json.object("matches", candidates, "likes", likes,
                    "dislikes", dislikes, "matches_max", matchesMax, "expired_at", expiredAt)));
        }

        boolean isCandidate(String nick) {
            for (Map<String, Object> candidate : candidates) {
                if (candidate.get("nick").equals(nick)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final Map<ApiServer, MatchesApi> INSTALLED = new WeakHashMap<>();

    private final ApiServer server;
    private final Map<String, Poll> polls = new HashMap<>();

    private MatchesApi(ApiServer server) {
        this.server = server;
    }

    /** The matches part of this server. */
    public static synchronized MatchesApi of(ApiServer server) {
        return INSTALLED.get(server);
    }

    /** The poll of this user (login) and id, made empty on first use. */
    public Poll poll(String login, String id) {
        synchronized (server) {
            Poll poll = polls.get(login + "/" + id);
            if (poll == null) {
                poll = new Poll();
                polls.put(login + "/" + id, poll);
            }
            return poll;
        }
    }

    /**
     * Opens the user's poll (login, id) in the channel: the chat service tells the user (a
     * notification, code "match", target the channel and text the poll's id).
     */
    public Poll open(String login, String channel, String id) {
        Poll poll = poll(login, id);
        ChatApi.of(server).push(server.accounts.get(login).nick, "match", channel, id);
        return poll;
    }

    static void install(final ApiServer server) {
        final MatchesApi api = new MatchesApi(server);
        synchronized (MatchesApi.class) {
            INSTALLED.put(server, api);
        }

        server.route("GET", "/device/{device}/match/{id}", call -> {
            Account account = server.session(call);
            return account == null ? ApiServer.noSession()
                    : Reply.json(200, api.poll(account.login, call.param("id")).toJson());
        });

        // An answer: {"nick", "like"}. 404 for a nick that is not a candidate, 409 for one already
        // answered, 403 for a like past matches_max.
        server.route("POST", "/device/{device}/match/{id}", call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            Poll poll = api.poll(account.login, call.param("id"));
            String nick = call.field("nick");
            if (nick == null || !poll.isCandidate(nick)) {
                return Reply.errors(404, "nick", "not found");
            }
            if (poll.likes.contains(nick) || poll.dislikes.contains(nick)) {
                return Reply.errors(409, "nick", "answered");
            }
            boolean like = Boolean.parseBoolean(call.field("like"));
            if (like && poll.likes.size() >= poll.matchesMax) {
                return Reply.errors(403, "matches_max", "reached");
            }
            (like ? poll.likes : poll.dislikes).add(nick);
            return Reply.json(200, poll.toJson());
        });

        // Another user's public profile, and their avatar's owner; 404 for an unknown nick.
        server.route("GET", "/user/{nick}", call -> profile(server, call, true));
        server.route("GET", "/user/{nick}/avatar", call -> profile(server, call, false));
    }

    private static Reply profile(ApiServer server, Call call, boolean withName) {
        if (server.session(call) == null) {
            return ApiServer.noSession();
        }
        Account account = AccountsApi.byNick(server, call.param("nick"));
        if (account == null) {
            return Reply.errors(404, "nick", "not found");
        }
        return Reply.json(200, Json.object("body", withName ? Json.object("nick", account.nick, "name", account.name)
                : Json.object("nick", account.nick)));
    }
}
