package stubs.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import stubs.api.ApiServer.Account;
import stubs.api.ApiServer.Reply;

/**
 * Stand-in for the chat service (which cannot be had), part of the stand-in API server: it relays
 * the app's chat packets between users over WebSocket and keeps its media files. Started with
 * {@link #start()} on a loopback port of its own (the app's "chat_server" setting is {@link #url()}),
 * it speaks just enough HTTP/1.1 and WebSocket (RFC 6455 text frames, ping, close) on a bare JVM.
 * <p>
 * A packet is a JSON object whose "action" is a ChatAction wire name. A link says "hello" with a
 * session token (code) and is answered with hello (target: its nick, webserver: where files go).
 * "sendMsg" carries messages ("msgs", each with "target" or "target_group"): each is given an id
 * (sequence) and kept for its receivers (a group's members) as a sendMsg with target = the chat
 * (the sender's nick, or the group), targets = [sender], plus the file's file_url and size; the
 * sender gets notifyMsgStatus ids = [its sequence], code "3". A receiver's "sendMsgStatus" (ids,
 * code "4" received / "5" read) goes back to the sender the same way (not for groups).
 * "notification" (typing...) goes to an online target only; any other action with a target
 * (renewMedia, callAnswer...) is passed on with target = the sender. What is kept for a user is
 * sent as soon as a link of theirs is open, with a pushSeq, until they "pushAck" it; "loadMsgs"
 * sends it again. Users coming and going are told to the others (notification ONLINE/OFFLINE).
 * The API server's own news for a user is kept the same way ({@link #push}): a notification with
 * code "invite" when a group's admin added them (GroupsApi), "match" when a poll is opened for
 * them in a channel (MatchesApi.open).
 * <p>
 * Files: POST /upload?name= (the bytes; a session token) gives {"id", "file_full_url"}; GET
 * /file/{id} gives them back until they expire ({@link #fileLifetime}). On the API server:
 * GET /device/{device}/file/{id} (the file's meta), /device/{device}/message/?with=nick and
 * /device/{device}/group/{id}/message/ (drop what waits from that chat), /device/{device}/group
 * (the user's groups).
 */
public final class ChatApi {

    /** A user's open link. */
    final class Link {
        final Socket socket;
        final OutputStream out;
        String nick;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(int opcode, byte[] data) {
            try {
                out.write(0x80 | opcode);
                if (data.length < 126) {
                    out.write(data.length);
                } else if (data.length < 65536) {
                    out.write(126);
                    out.write(data.length >> 8);
                    out.write(data.length & 0xFF);
                } else {
                    out.write(127);
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        out.write((int) ((long) data.length >> shift) & 0xFF);
                    }
                }
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void send(Map<String, Object> packet) {
            send(1, Json.write(packet).getBytes(StandardCharsets.UTF_8));
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** An uploaded file. */
    static final class StoredFile {
        final byte[] data;
        final long time = System.currentTimeMillis();

        StoredFile(byte[] data) {
            this.data = data;
        }
    }

    private static final Map<ApiServer, ChatApi> INSTALLED = new WeakHashMap<>();

    private final ApiServer api;
    private ServerSocket serverSocket;
    private final List<Link> open = new ArrayList<>();
    /** The open link of each user, by nick in lower case. */
    final Map<String, Link> links = new HashMap<>();
    /** What is kept for each user until acknowledged, by nick in lower case. */
    public final Map<String, List<Map<String, Object>>> waiting = new HashMap<>();
    /** The sender's nick and own id (sequence) of each message, by its id here. */
    final Map<Long, Object[]> senders = new HashMap<>();
    public final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** How long an uploaded file can be fetched, in milliseconds. */
    public long fileLifetime = 24 * 3600 * 1000L;
    private long lastId;

    private ChatApi(ApiServer api) {
        this.api = api;
    }

    public static synchronized ChatApi of(ApiServer server) {
        return INSTALLED.get(server);
    }

    /** Opens the chat service on a free loopback port (after a stop, on the port it had). */
    public synchronized ChatApi start() throws IOException {
        serverSocket = new ServerSocket(serverSocket == null ? 0 : serverSocket.getLocalPort(), 50, InetAddress.getLoopbackAddress());
        thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException closed) {
                    // stopped
                }
            }
        });
        return this;
    }

    public synchronized void stop() throws IOException {
        serverSocket.close();
        for (Link link : new ArrayList<>(open)) {
            link.close();
        }
    }

    /** The WebSocket's URL, for the app's "chat_server" setting. */
    public String url() {
        return "ws://127.0.0.1:" + serverSocket.getLocalPort() + "/chat";
    }

    /** The web server for the media files. */
    public String webserver() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable, "chat-stub");
        thread.setDaemon(true);
        thread.start();
    }

    // ---- the socket: one HTTP request, or a WebSocket link

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header; !(header = line(in)).isEmpty(); ) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                link(socket, in, headers.get("sec-websocket-key"));
                return;
            }
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            String auth = headers.get("authorization");
            byte[][] reply = http(request[0], request[1], read(in, length), auth == null ? null : auth.replace("Bearer ", ""));
            OutputStream out = socket.getOutputStream();
            out.write(reply[0]);
            out.write(reply[1]);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent what this server does not read
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The head and the body of the reply to a plain HTTP request. */
    private synchronized byte[][] http(String method, String target, byte[] body, String token) {
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        int status = 404;
        byte[] data = new byte[0];
        String type = "application/json";
        if (method.equals("POST") && path.equals("/upload")) {
            if (token == null || !api.sessions.containsKey(token)) {
                status = 401;
            } else {
                String id = "f" + (++lastId);
                files.put(id, new StoredFile(body));
                status = 200;
                data = Json.write(Json.object("id", id, "file_full_url", webserver() + "/file/" + id)).getBytes(StandardCharsets.UTF_8);
            }
        } else if (method.equals("GET") && path.startsWith("/file/")) {
            StoredFile file = files.get(path.substring(6));
            if (file != null && !expired(file)) {
                status = 200;
                data = file.data;
                type = "application/octet-stream";
            }
        }
        String head = "HTTP/1.1 " + status + " X\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
        return new byte[][]{head.getBytes(StandardCharsets.ISO_8859_1), data};
    }

    private boolean expired(StoredFile file) {
        return System.currentTimeMillis() - file.time >= fileLifetime;
    }

    private void link(Socket socket, InputStream in, String key) throws IOException {
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        Link link = new Link(socket);
        link.out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        link.out.flush();
        synchronized (this) {
            open.add(link);
        }
        try {
            while (true) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) {
                    break;
                }
                long length = b1 & 0x7F;
                if (length >= 126) {
                    byte[] extended = read(in, length == 126 ? 2 : 8);
                    length = 0;
                    for (byte b : extended) {
                        length = length << 8 | (b & 0xFF);
                    }
                }
                byte[] mask = (b1 & 0x80) != 0 ? read(in, 4) : new byte[4];
                byte[] data = read(in, (int) length);
                for (int i = 0; i < data.length; i++) {
                    data[i] ^= mask[i % 4];
                }
                int opcode = b0 & 0x0F;
                if (opcode == 8) {
                    link.send(8, new byte[0]);
                    break;
                } else if (opcode == 9) {
                    link.send(10, data);
                } else if (opcode == 1) {
                    onPacket(link, (Map<String, Object>) Json.parse(new String(data, StandardCharsets.UTF_8)));
                }
            }
        } finally {
            link.close();
            closed(link);
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("end of stream");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int at = 0, n; at < length; at += n) {
            if ((n = in.read(data, at, length - at)) < 0) {
                throw new IOException("end of stream");
            }
        }
        return data;
    }

    // ---- the relay

    private synchronized void onPacket(Link link, Map<String, Object> packet) {
        String action = String.valueOf(packet.get("action"));
        if (action.equals("hello")) {
            String login = api.sessions.get(String.valueOf(packet.get("code")));
            Account account = login == null ? null : api.accounts.get(login);
            if (account == null || account.nick == null) {
                link.close();
                return;
            }
            link.nick = account.nick;
            for (Link other : links.values()) {
                other.send(Json.object("action", "notification", "target", link.nick, "text", "ONLINE"));
            }
            links.put(key(link.nick), link);
            link.send(Json.object("action", "hello", "target", link.nick, "webserver", webserver()));
            deliver(link.nick);
            return;
        }
        if (link.nick == null) {
            return;
        }
        String target = (String) packet.get("target");
        if (action.equals("loadMsgs")) {
            deliver(link.nick);
        } else if (action.equals("pushAck")) {
            List<Map<String, Object>> list = waiting.get(key(link.nick));
            for (Iterator<Map<String, Object>> it = list == null ? null : list.iterator(); it != null && it.hasNext(); ) {
                if (it.next().get("pushSeq").equals(packet.get("pushSeq"))) {
                    it.remove();
                }
            }
        } else if (action.equals("sendMsg")) {
            for (Object item : (List<?>) packet.get("msgs")) {
                sendMessage(link.nick, packet.get("sequence"), (Map<String, Object>) item);
            }
        } else if (action.equals("sendMsgStatus")) {
            for (Object id : (List<?>) packet.get("ids")) {
                Object[] sender = senders.get(((Number) id).longValue());
                if (sender != null) {
                    keep(String.valueOf(sender[0]), Json.object("action", "notifyMsgStatus", "ids", list(sender[1]), "code", packet.get("code")));
                }
            }
        } else if (action.equals("notification")) {
            Link other = target == null ? null : links.get(key(target));
            if (other != null) {
                other.send(Json.object("action", "notification", "target", link.nick, "text", packet.get("text")));
            }
        } else if (target != null) {
            Map<String, Object> relayed = new LinkedHashMap<>(packet);
            relayed.put("target", link.nick);
            if (relayed.get("msgs") instanceof List) {
                for (Object item : (List<?>) relayed.get("msgs")) {
                    addFile((Map<String, Object>) item);
                }
            }
            keep(target, relayed);
        }
    }

    /** Keeps a message for its receivers and tells the sender it is here. */
    private void sendMessage(String from, Object sequence, Map<String, Object> message) {
        long id = ++lastId;
        senders.put(id, new Object[]{from, sequence});
        Map<String, Object> out = new LinkedHashMap<>(message);
        out.put("action", "sendMsg");
        out.put("sequence", id);
        out.put("targets", list(from));
        addFile(out);
        Object group = message.get("target_group");
        if (group != null) {
            GroupsApi.Group g = GroupsApi.of(api).groups.get(String.valueOf(group));
            for (GroupsApi.Member member : g == null ? new ArrayList<GroupsApi.Member>() : g.members.values()) {
                if (!member.nick.equalsIgnoreCase(from)) {
                    Map<String, Object> copy = new LinkedHashMap<>(out);
                    copy.put("target", group);
                    copy.put("group", true);
                    keep(member.nick, copy);
                }
            }
        } else {
            out.put("target", from);
            keep(String.valueOf(message.get("target")), out);
        }
        keep(from, Json.object("action", "notifyMsgStatus", "ids", list(sequence), "code", "3"));
    }

    private void addFile(Map<String, Object> message) {
        StoredFile file = files.get(String.valueOf(message.get("file_id")));
        if (file != null) {
            message.put("file_url", webserver() + "/file/" + message.get("file_id"));
            message.put("size", (long) file.data.length);
        }
    }

    /** The server's own news for the user, kept like the others: a notification with its code, target and text. */
    synchronized void push(String nick, String code, String target, String text) {
        keep(nick, Json.object("action", "notification", "code", code, "target", target, "text", text));
    }

    /** Keeps the packet for the user until acknowledged, and sends it if they are online. */
    private void keep(String nick, Map<String, Object> packet) {
        packet.put("pushSeq", ++lastId);
        List<Map<String, Object>> list = waiting.get(key(nick));
        if (list == null) {
            waiting.put(key(nick), list = new ArrayList<>());
        }
        list.add(packet);
        Link link = links.get(key(nick));
        if (link != null) {
            link.send(packet);
        }
    }

    private void deliver(String nick) {
        List<Map<String, Object>> list = waiting.get(key(nick));
        Link link = links.get(key(nick));
        for (Map<String, Object> packet : list == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(list)) {
            link.send(packet);
        }
    }

    private synchronized void closed(Link link) {
        open.remove(link);
        if (link.nick != null && links.get(key(link.nick)) == link) {
            links.remove(key(link.nick));
            for (Link other : links.values()) {
                other.send(Json.object("action", "notification", "target", link.nick, "text", "OFFLINE"));
            }
        }
    }

    private static String key(String nick) {
        return nick.toLowerCase();
    }

    private static List<Object> list(Object item) {
        List<Object> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    /** Drops what waits for the account from the chat (a nick, or a group id; all with null); how many. */
    private synchronized int drop(Account account, String chat) {
        List<Map<String, Object>> list = waiting.get(key(account.nick));
        int dropped = 0;
        for (Iterator<Map<String, Object>> it = list == null ? null : list.iterator(); it != null && it.hasNext(); ) {
            Map<String, Object> packet = it.next();
            if ("sendMsg".equals(packet.get("action")) && (chat == null || chat.equalsIgnoreCase(String.valueOf(packet.get("target"))))) {
                it.remove();
                dropped++;
            }
        }
        return dropped;
    }

    static void install(final ApiServer server) {
        final ChatApi chat = new ChatApi(server);
        synchronized (ChatApi.class) {
            INSTALLED.put(server, chat);
        }

        server.route("GET", "/device/{device}/file/{id}", call -> {
            if (server.session(call) == null) {
                return ApiServer.noSession();
            }
            synchronized (chat) {
                StoredFile file = chat.files.get(call.param("id"));
                if (file == null) {
                    return Reply.errors(404, "id", "not found");
                }
                return Reply.json(200, Json.object("body", Json.object("id", call.param("id"),
                        "file_full_url", chat.webserver() + "/file/" + call.param("id"), "expired", chat.expired(file))));
            }
        });

        server.route("GET", "/device/{device}/message", call -> {
            Account account = server.session(call);
            return account == null ? ApiServer.noSession()
                    : Reply.json(200, Json.object("body", Json.object("deleted", chat.drop(account, call.param("with")))));
        });

        server.route("GET", "/device/{device}/group/{id}/message", call -> {
            Account account = server.session(call);
            return account == null ? ApiServer.noSession()
                    : Reply.json(200, Json.object("body", Json.object("deleted", chat.drop(account, call.param("id")))));
        });

        server.route("GET", "/device/{device}/group", call -> {
            Account account = server.session(call);
            if (account == null) {
                return ApiServer.noSession();
            }
            List<Object> list = new ArrayList<>();
            for (GroupsApi.Group group : GroupsApi.of(server).groups.values()) {
                if (group.member(account.nick) != null) {
                    list.add(group.toJson(group.member(account.nick)));
                }
            }
            return Reply.json(200, Json.object("body", list));
        });
    }
}
