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
 * Part of the stand-in API server (see ApiServer): each user's media library, playlists and player.
 * The library holds the user's media items and the recordings saved for the user (saved = true),
 * each with an id, a name and a path (its URL); a playlist holds library entries, in order. The
 * player holds the media it plays (or has paused) until it is told to stop; media the player holds
 * cannot be deleted (409 "player error"). An action for a channel whose stream bot is on goes to
 * the bot (StreamApi). Replies come as {"body": ...}.
 * <p>
 * The media, the saved recordings and what the player plays are put in by the caller (tests, and
 * the recording endpoints): MediaApi.of(server).addMedia / addSaved / play.
 */
public final class MediaApi {

    /** An entry of a user's library. */
    public static final class Media {
        public final String id;
        public String name;
        public final String path;
        public String thumbnail;
        public final boolean saved;
        /** The length of a saved recording, in ms. */
        public final long duration;

        Media(String id, String name, String path, boolean saved, long duration) {
            this.id = id;
            this.name = name;
            this.path = path;
            this.saved = saved;
            this.duration = duration;
        }

        Map<String, Object> toJson() {
            return Json.object("id", id, "name", name, "path", path, "thumbnail", thumbnail, "saved", saved,
                    "duration", duration);
        }
    }

    /** A user's playlist. */
    public static final class Playlist {
        public final String id;
        public String name;
        public final List<Media> items = new ArrayList<>();

        Playlist(String id, String name) {
            this.id = id;
            this.name = name;
        }

        Map<String, Object> toJson() {
            return Json.object("id", id, "name", name, "items", list(items));
        }
    }

    /** One user's library, playlists and player. */
    public static final class Library {
        public final List<Media> media = new ArrayList<>();
        public final List<Playlist> playlists = new ArrayList<>();
        /** The path of the media the player holds (null when stopped), its state and channel. */
        public String playing;
        public String state = "stopped";
        public String channel;

        Media media(String id) {
            for (Media m : media) {
                if (m.id.equals(id)) {
                    return m;
                }
            }
            return null;
        }

        Playlist playlist(String id) {
            for (Playlist p : playlists) {
                if (p.id.equals(id)) {
                    return p;
                }
            }
            return null;
        }

        List<Media> media(boolean saved) {
            List<Media> list = new ArrayList<>();
            for (Media m : media) {
                if (m.saved == saved) {
                    list.add(m);
                }
            }
            return list;
        }

        /** Removes the media from the library and from every playlist, unless the player holds it. */
        Reply delete(Media m) {
            if (m.path.equals(playing)) {
                return Reply.errors(409, "player", "error");
            }
            media.remove(m);
            for (Playlist p : playlists) {
                p.items.remove(m);
            }
            return Reply.json(200, Json.object("body", m.toJson()));
        }
    }

    private static final Map<ApiServer, MediaApi> INSTALLED = new WeakHashMap<>();

    private final ApiServer server;
    private final Map<String, Library> libraries = new HashMap<>();
    private int nextId;

    private MediaApi(ApiServer server) {
        this.server = server;
    }

    /** The media part of this server. */
    public static synchronized MediaApi of(ApiServer server) {
        return INSTALLED.get(server);
    }

    /** The library of this user (login), made empty on first use. */
    public Library library(String login) {
        synchronized (server) {
            Library library = libraries.get(login);
            if (library == null) {
                library = new Library();
                libraries.put(login, library);
            }
            return library;
        }
    }

    /** Adds a media item to the user's library. */
    public Media addMedia(String login, String name, String path) {
        return add(login, name, path, false, 0);
    }

    /** Saves a recording (its URL, title and length in ms) in the user's library. */
    public Media addSaved(String login, String path, String title, long duration) {
        return add(login, title, path, true, duration);
    }

    /** Adds a playlist with these items to the user's playlists. */
    public Playlist addPlaylist(String login, String name, Media... items) {
        synchronized (server) {
            Playlist p = new Playlist(String.valueOf(++nextId), name);
            p.items.addAll(java.util.Arrays.asList(items));
            library(login).playlists.add(p);
            return p;
        }
    }

    /** The user's player starts playing the media at this path in the channel. */
    public void play(String login, String channel, String path) {
        synchronized (server) {
            Library library = library(login);
            library.playing = path;
            library.channel = channel;
            library.state = "playing";
        }
    }

    private Media add(String login, String name, String path, boolean saved, long duration) {
        synchronized (server) {
            Media m = new Media(String.valueOf(++nextId), name, path, saved, duration);
            library(login).media.add(m);
            return m;
        }
    }

    private static List<Object> list(List<?> values) {
        List<Object> list = new ArrayList<>();
        for (Object v : values) {
            list.add(v instanceof Media ? ((Media) v).toJson() : ((Playlist) v).toJson());
        }
        return list;
    }

    private static Reply body(Object value) {
        return Reply.json(200, Json.object("body", value));
    }

    /** A handler that gets the caller's library; calls without a session get 401. */
    private interface LibraryHandler {
        Reply handle(Call call, Library library);
    }

    private void route(String method, String pattern, LibraryHandler handler) {
        server.route(method, pattern, call -> {
            Account account = server.session(call);
            return account == null ? ApiServer.noSession() : handler.handle(call, library(account.login));
        });
    }

    private static boolean blank(String name) {
        return name == null || name.trim().isEmpty();
    }

    static void install(final ApiServer server) {
        final MediaApi api = new MediaApi(server);
        synchronized (MediaApi.class) {
            INSTALLED.put(server, api);
        }

        api.route("GET", "/device/{device}/media", (call, library) -> body(list(library.media(false))));
        api.route("GET", "/device/{device}/saved", (call, library) -> body(list(library.media(true))));

        // {"name", "thumbnail"}: what is given changes; a blank name is 400.
        api.route("PUT", "/device/{device}/media/{id}", (call, library) -> {
            Media m = library.media(call.param("id"));
            if (m == null) {
                return Reply.errors(404, "id", "not found");
            }
            String name = call.field("name");
            if (name != null && blank(name)) {
                return Reply.errors(400, "name", "invalid");
            }
            if (name != null) {
                m.name = name;
            }
            if (call.field("thumbnail") != null) {
                m.thumbnail = call.field("thumbnail");
            }
            return body(m.toJson());
        });

        api.route("DELETE", "/device/{device}/media/{id}", (call, library) -> {
            Media m = library.media(call.param("id"));
            return m == null ? Reply.errors(404, "id", "not found") : library.delete(m);
        });

        // The saved recording with the path given as ?path=.
        api.route("DELETE", "/device/{device}/saved", (call, library) -> {
            for (Media m : library.media(true)) {
                if (m.path.equals(call.param("path"))) {
                    return library.delete(m);
                }
            }
            return Reply.errors(404, "path", "not found");
        });

        // {"action", "channel"}: STOP lets go of the media; PAUSE needs it playing, RESUME paused.
        api.route("POST", "/device/{device}/player", (call, library) -> {
            Reply stream = StreamApi.of(server).action(call);
            if (stream != null) {
                return stream;
            }
            String action = String.valueOf(call.field("action"));
            if (action.equals("STOP")) {
                library.playing = null;
                library.state = "stopped";
            } else if (action.equals("PAUSE") || action.equals("RESUME")) {
                boolean pause = action.equals("PAUSE");
                if (!library.state.equals(pause ? "playing" : "paused")) {
                    return Reply.errors(409, "player", "error");
                }
                library.state = pause ? "paused" : "playing";
            } else {
                return Reply.errors(400, "action", "invalid");
            }
            return body(Json.object("state", library.state, "path", library.playing, "channel", library.channel));
        });

        api.route("GET", "/device/{device}/playlist", (call, library) -> body(list(library.playlists)));

        api.route("GET", "/device/{device}/playlist/{id}", (call, library) -> {
            Playlist p = library.playlist(call.param("id"));
            return p == null ? Reply.errors(404, "id", "not found") : body(p.toJson());
        });

        api.route("POST", "/device/{device}/playlist", (call, library) -> {
            if (blank(call.field("name"))) {
                return Reply.errors(400, "name", "invalid");
            }
            Playlist p;
            synchronized (server) {
                p = new Playlist(String.valueOf(++api.nextId), call.field("name"));
            }
            library.playlists.add(p);
            return body(p.toJson());
        });

        api.route("PUT", "/device/{device}/playlist/{id}", (call, library) -> {
            Playlist p = library.playlist(call.param("id"));
            if (p == null) {
                return Reply.errors(404, "id", "not found");
            }
            if (blank(call.field("name"))) {
                return Reply.errors(400, "name", "invalid");
            }
            p.name = call.field("name");
            return body(p.toJson());
        });

        api.route("DELETE", "/device/{device}/playlist/{id}", (call, library) -> {
            Playlist p = library.playlist(call.param("id"));
            if (p == null) {
                return Reply.errors(404, "id", "not found");
            }
            library.playlists.remove(p);
            return body(p.toJson());
        });

        // {"media": id}: 404 for an unknown playlist or media, 409 for media already in it.
        api.route("POST", "/device/{device}/playlist/{id}/item", (call, library) -> {
            Playlist p = library.playlist(call.param("id"));
            Media m = library.media(call.field("media"));
            if (p == null || m == null) {
                return Reply.errors(404, p == null ? "id" : "media", "not found");
            }
            if (p.items.contains(m)) {
                return Reply.errors(409, "media", "duplicate");
            }
            p.items.add(m);
            return body(p.toJson());
        });

        api.route("DELETE", "/device/{device}/playlist/{id}/item/{media}", (call, library) -> {
            Playlist p = library.playlist(call.param("id"));
            Media m = p == null ? null : library.media(call.param("media"));
            if (m == null || !p.items.remove(m)) {
                return Reply.errors(404, p == null ? "id" : "media", "not found");
            }
            return body(p.toJson());
        });
    }
}
