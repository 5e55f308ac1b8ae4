package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's HTTP API server (the "MAS" server, which cannot be had): a small HTTP/1.1
 * server on a loopback port that keeps its accounts and sessions in memory and answers JSON, as
 * the app's ApiClient expects (errors are a JSON array of {"field", "cause"}).
 * <p>
 * The caller starts it on a port (0 = any free one), tells it the accounts it knows
 * ({@link #addAccount}) and points the app's "mas_server" setting at {@link #url()}. Each area's
 * endpoints are a class that adds its routes in its install(server) (AccountsApi: nick check,
 * logins, registration, user info, logout); a route's pattern names path parts as {name}.
 * <p>
 * From a shell: java -cp target/classes stubs.api.ApiServer PORT [LOGIN:PASSWORD[:NICK[:admin]] ...]
 */
public class ApiServer {

    /** Answers one request. */
    public interface Handler {
        Reply handle(Call call);
    }

    /** A request as the handlers see it. */
    public static final class Call {
        public final String method;
        public final String path;
        /** The path parts the route named, and the query parameters. */
        public final Map<String, String> params = new HashMap<>();
        /** The body's JSON (an empty object for an empty body). */
        public final Object body;
        /** The session token: "Authorization: Bearer" or the mas_token query parameter. */
        public final String token;

        Call(String method, String path, Object body, String token) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.token = token;
        }

        public String param(String name) {
            return params.get(name);
        }

        /** A field of the body's JSON object, as text (null when missing). */
        public String field(String name) {
            Object value = body instanceof Map ? ((Map<?, ?>) body).get(name) : null;
            return value == null ? null : value.toString();
        }
    }

    /** A status and a body (empty, or JSON). */
    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, Json.write(value));
        }

        public static Reply empty(int status) {
            return new Reply(status, "");
        }

        /** An error reply: the JSON array [{"field", "cause"}, ...] from field, cause pairs. */
        public static Reply errors(int status, String... fieldCause) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < fieldCause.length; i += 2) {
                list.add(Json.object("field", fieldCause[i], "cause", fieldCause[i + 1]));
            }
            return json(status, list);
        }
    }

    /** An account the server knows. */
    public static final class Account {
        public final String login;
        public String password;
        public String nick;
        public String name;
        public String email;
        public String phone;
        public String country;
        public String role = "user";
        public boolean admin;
        public String deviceToken;
        /** The token of the account's invite link (the user-info reply's "invite_token"). */
        public String inviteToken = UUID.randomUUID().toString().substring(0, 8);
        /** The server wants more of the profile: the user registers (a nick and a name) to complete it. */
        public boolean profileIncomplete;
        /** The items the user chose for the profile. */
        public final List<String> selected = new ArrayList<>();
        /** The account's classes and live channels (MainScreenApi). */
        public final List<Object> rooms = new ArrayList<>();
        public final List<Object> channels = new ArrayList<>();

        Account(String login, String password) {
            this.login = login;
            this.password = password;
        }

        /** The profile as the user-info reply gives it. */
        public Map<String, Object> toJson() {
            return Json.object("login", login, "nick", nick, "name", name, "email", email, "phone", phone,
                    "country", country, "role", role, "admin", admin, "invite_token", inviteToken);
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = split(pattern);
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    /** Accounts by login. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** The login of each open session, by token. */
    public final Map<String, String> sessions = new HashMap<>();

    /** Binds 127.0.0.1:port (0 picks a free port); {@link #start()} begins answering. */
    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        AccountsApi.install(this);
        MatchesApi.install(this);
        GroupsApi.install(this);
        MediaApi.install(this);
        MainScreenApi.install(this);
        ClassesApi.install(this);
        ProfileApi.install(this);
        StreamApi.install(this);
        ChannelApi.install(this);
        ChatApi.install(this);
    }

    public ApiServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL for the app's "mas_server" setting. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
        // a fixed path part wins over a {name} in its place: routes with fewer names are tried first
        routes.sort(java.util.Comparator.comparingInt(ApiServer::names));
    }

    private static int names(Route route) {
        int names = 0;
        for (String part : route.parts) {
            if (part.startsWith("{")) names++;
        }
        return names;
    }

    /** Adds an account (login and password) the server knows; set its other fields on the result. */
    public synchronized Account addAccount(String login, String password) {
        Account account = new Account(login, password);
        accounts.put(login, account);
        return account;
    }

    /** Opens a session for the account and returns its token. */
    public String openSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.login);
        return token;
    }

    /**
     * The account whose session the call's token opened, if it is the account the path's {device}
     * names (when the route has one); else null.
     */
    public Account session(Call call) {
        String login = call.token == null ? null : sessions.get(call.token);
        if (login == null || (call.param("device") != null && !call.param("device").equals(login))) {
            return null;
        }
        return accounts.get(login);
    }

    /** The reply to a call without a valid session. */
    public static Reply noSession() {
        return Reply.errors(401, "device_id", "not found");
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (RuntimeException e) {
            reply = Reply.errors(400, "body", "invalid");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : query.get("mas_token");
        Call call = new Call(method, path, Json.parse(read(exchange.getRequestBody())), token);
        call.params.putAll(query);
        String[] parts = split(path);
        for (Route route : routes) {
            if (route.method.equals(method) && route.parts.length == parts.length && match(route.parts, parts, call.params)) {
                return route.handler.handle(call);
            }
        }
        return Reply.errors(404, "path", "not found");
    }

    private static boolean match(String[] pattern, String[] parts, Map<String, String> params) {
        Map<String, String> named = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{")) {
                named.put(pattern[i].substring(1, pattern[i].length() - 1), decode(parts[i]));
            } else if (!pattern[i].equals(parts[i])) {
                return false;
            }
        }
        params.putAll(named);
        return true;
    }

    /** The path's parts, without empty ones (so a trailing slash does not count). */
    private static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] a = args[i].split(":");
            Account account = server.addAccount(a[0], a[1]);
            account.nick = a.length > 2 ? a[2] : null;
            account.admin = a.length > 3 && a[3].equals("admin");
        }
        server.start();
        System.out.println("API server at " + server.url());
    }
}
