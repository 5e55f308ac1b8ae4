package stubs.api;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import stubs.api.ApiServer.Account;
import stubs.api.ApiServer.Call;
import stubs.api.ApiServer.Reply;

/**
 * Part of the stand-in API server (see ApiServer): the cloud-stream service, which cannot be had.
 * Each channel has a bot that plays a media of a user's library in the channel or records the
 * channel: its state is stopped, playing, paused, recording or recording_paused. The player
 * actions (POST /device/{device}/player of MediaApi) that name a channel with a stream act on it;
 * the media it plays is held in its user's library (MediaApi's player) until it stops. A stopped
 * recording leaves a file URL, which the user saves in the library (MediaApi's saved recordings).
 * Replies come as {"body": {"state", "path"}}.
 */
public final class StreamApi {

    /** A channel's bot. */
    public static final class Stream {
        public String state = "stopped";
        /** The media put in it (its path), and the user whose library holds it. */
        public String path;
        public String owner;
        int recordings;

        Map<String, Object> toJson(String channel) {
            return Json.object("state", state, "path", path, "channel", channel);
        }
    }

    private static final Map<ApiServer, StreamApi> INSTALLED = new WeakHashMap<>();

    private final ApiServer server;
    private final Map<String, Stream> streams = new HashMap<>();

    private StreamApi(ApiServer server) {
        this.server = server;
    }

    public static synchronized StreamApi of(ApiServer server) {
        return INSTALLED.get(server);
    }

    /** The channel's bot, made stopped on first use. */
    public Stream stream(String channel) {
        synchronized (server) {
            Stream stream = streams.get(channel);
            if (stream == null) {
                stream = new Stream();
                streams.put(channel, stream);
            }
            return stream;
        }
    }

    private static Reply body(Stream stream, String channel) {
        return Reply.json(200, Json.object("body", stream.toJson(channel)));
    }

    /**
     * A player action for the channel's bot, when the channel has one that is not stopped (else
     * null: MediaApi's player takes it). PAUSE and RESUME need it playing or paused (recording or
     * recording paused); STOP ends the playback, or drops the recording.
     */
    Reply action(Call call) {
        String channel = call.field("channel");
        Stream stream;
        synchronized (server) {
            stream = channel == null ? null : streams.get(channel);
        }
        if (stream == null) {
            return null;
        }
        synchronized (stream) {
            return stream.state.equals("stopped") ? null : act(stream, channel, String.valueOf(call.field("action")));
        }
    }

    private Reply act(Stream stream, String channel, String action) {
        // The owner's library holds the media while the bot plays it.
        MediaApi.Library library = stream.state.startsWith("recording") ? null : MediaApi.of(server).library(stream.owner);
        if (action.equals("STOP")) {
            stream.state = "stopped";
            if (library != null) {
                library.playing = null;
                library.state = "stopped";
            }
            return body(stream, channel);
        }
        boolean pause = action.equals("PAUSE");
        if (!pause && !action.equals("RESUME")) {
            return Reply.errors(400, "action", "invalid");
        }
        String from = pause ? "" : "_paused";
        String to = pause ? "_paused" : "";
        if (stream.state.equals("recording" + from)) {
            stream.state = "recording" + to;
        } else if (stream.state.equals(pause ? "playing" : "paused")) {
            stream.state = pause ? "paused" : "playing";
            library.state = stream.state;
        } else {
            return Reply.errors(409, "player", "error");
        }
        return body(stream, channel);
    }

    private interface StreamHandler {
        Reply handle(Call call, Account account, Stream stream, String channel);
    }

    private void route(String method, String pattern, StreamHandler handler) {
        server.route(method, pattern, call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            String channel = call.param("channel");
            Stream stream = stream(channel);
            synchronized (stream) {
                return handler.handle(call, account, stream, channel);
            }
        });
    }

    static void install(final ApiServer server) {
        final StreamApi api = new StreamApi(server);
        synchronized (StreamApi.class) {
            INSTALLED.put(server, api);
        }

        api.route("GET", "/device/{device}/stream/{channel}", (call, account, stream, channel) -> body(stream, channel));

        // {"path"}: a media of the caller's library (404 otherwise) goes in the bot.
        api.route("POST", "/device/{device}/stream/{channel}/media", (call, account, stream, channel) -> {
            String path = call.field("path");
            for (MediaApi.Media m : MediaApi.of(server).library(account.login).media) {
                if (m.path.equals(path)) {
                    stream.path = path;
                    stream.owner = account.login;
                    return body(stream, channel);
                }
            }
            return Reply.errors(404, "path", "not found");
        });

        // {"record"}: a stopped bot starts recording, or playing its media (409 without one).
        api.route("POST", "/device/{device}/stream/{channel}/start", (call, account, stream, channel) -> {
            if (!stream.state.equals("stopped")) {
                return Reply.errors(409, "stream", "busy");
            }
            if (Boolean.parseBoolean(call.field("record"))) {
                stream.state = "recording";
            } else if (stream.path == null) {
                return Reply.errors(409, "media", "missing");
            } else {
                stream.state = "playing";
                MediaApi.of(server).play(stream.owner, channel, stream.path);
            }
            return body(stream, channel);
        });

        // {"discard"}: the recording ends; its file's URL comes back unless it is discarded.
        api.route("POST", "/device/{device}/stream/{channel}/stop", (call, account, stream, channel) -> {
            if (!stream.state.startsWith("recording")) {
                return Reply.errors(409, "recording", "not found");
            }
            stream.state = "stopped";
            String url = Boolean.parseBoolean(call.field("discard")) ? null
                    : server.url() + "/recording/" + channel + "/" + (++stream.recordings) + ".mp3";
            return Reply.json(200, Json.object("body", Json.object("state", stream.state, "url", url)));
        });

        // {"path", "name", "duration"}: a recording saved in the caller's library; a blank name is 400.
        server.route("POST", "/device/{device}/saved", call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            String name = call.field("name");
            if (call.field("path") == null || name == null || name.trim().isEmpty()) {
                return Reply.errors(400, "name", "invalid");
            }
            MediaApi.Media m = MediaApi.of(server).addSaved(account.login, call.field("path"), name,
                    Long.parseLong(String.valueOf(call.field("duration"))));
            return Reply.json(200, Json.object("body", m.toJson()));
        });
    }
}
