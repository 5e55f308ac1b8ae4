package stubs.room;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import stubs.api.ApiServer;
import stubs.api.ClassesApi;

/**
 * STAND-IN for the classes' room server (a chat server that cannot be had): a small IRC-like line
 * server on a loopback port that relays room messages. A client logs in with PASS (the session token
 * the stand-in API server gave), NICK and USER (the token's login); then JOIN #room, PRIVMSG #room
 * :text (relayed to the other members with @msgid=N), PRIVMSG nick :text (a private line, relayed
 * to that user while in a room), PART and QUIT (out of the rooms, then closed). The room's
 * operators (as the API's room entries say; a MODE +o tells the members when one joins) may MODE
 * #room +b mask (ban: no join, no messages), +q/-q nick (mute), +o/-o and +v/-v nick, KICK #room
 * nick, and delete messages with a PRIVMSG ":DELMESSAGES #room id
 * ..." (relayed to the members as "DELMESSAGES #room id ..."). Refusals are numeric replies (4xx).
 * <p>
 * It runs in the same JVM as the stand-in API server, whose sessions and room entries it reads; a
 * room entry's "server" is its {@link #address()}.
 */
public class RoomServer {

    static final class Room {
        final Set<Conn> members = new LinkedHashSet<>();
        final Set<String> ops = new HashSet<>();
        final List<String> bans = new ArrayList<>();
        final Set<String> muted = new HashSet<>();
        String topic = "";
    }

    final ApiServer api;
    final ServerSocket server;
    final Map<String, Room> rooms = new HashMap<>();
    long nextId = 1;

    /** Binds 127.0.0.1:port (0 picks a free port); logins are checked against the API server's sessions. */
    public RoomServer(ApiServer api, int port) throws IOException {
        this.api = api;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public RoomServer start() {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Conn conn = new Conn(server.accept());
                    new Thread(conn, "room-conn").start();
                }
            } catch (IOException e) {
                // stopped
            }
        }, "room-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** "host:port", as a room entry's "server" gives it to the app. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** One client's connection. */
    final class Conn implements Runnable {
        final Socket socket;
        final Writer out;
        String pass, nick, login;
        boolean registered;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        String prefix() {
            return ":" + nick + "!" + login + "@127.0.0.1";
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\r\n");
                out.flush();
            } catch (IOException ignored) {
                // gone: its reader ends it
            }
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null && !socket.isClosed(); ) {
                    handle(this, line);
                }
            } catch (IOException ignored) {
                // closed
            }
            quit(this);
        }
    }

    synchronized void handle(Conn c, String line) throws IOException {
        int colon = line.indexOf(" :");
        String text = colon < 0 ? "" : line.substring(colon + 2);
        String[] p = (colon < 0 ? line : line.substring(0, colon)).split(" ");
        String command = p[0].toUpperCase(Locale.ROOT);
        if (!c.registered) {
            if (command.equals("PASS")) c.pass = p[1];
            if (command.equals("NICK")) c.nick = p[1];
            if (command.equals("USER")) {
                c.login = p[1];
                if (c.pass == null || !c.login.equals(api.sessions.get(c.pass)) || c.nick == null || find(c.nick) != null) {
                    c.send(":room 464 * :Password incorrect");
                    c.socket.close();
                    return;
                }
                c.registered = true;
                c.send(":room 001 " + c.nick + " :Welcome");
            }
            return;
        }
        Room room = p.length > 1 && p[1].startsWith("#") ? rooms.computeIfAbsent(p[1].substring(1), k -> new Room()) : null;
        switch (command) {
            case "JOIN":
                if (room.members.contains(c)) {
                    return;
                }
                if (banned(room, c)) {
                    c.send(":room 474 " + c.nick + " " + p[1] + " :Cannot join channel (+b)");
                    return;
                }
                room.members.add(c);
                if (ClassesApi.isOperator(api.accounts.get(c.login), p[1].substring(1))) room.ops.add(c.nick);
                toAll(room, c.prefix() + " JOIN " + p[1]);
                if (room.ops.contains(c.nick)) toAll(room, ":room MODE " + p[1] + " +o " + c.nick); // the members learn it
                if (!room.topic.isEmpty()) c.send(":room 332 " + c.nick + " " + p[1] + " :" + room.topic);
                StringBuilder names = new StringBuilder();
                for (Conn m : room.members) names.append(names.length() > 0 ? " " : "").append(room.ops.contains(m.nick) ? "@" : "").append(m.nick);
                c.send(":room 353 " + c.nick + " = " + p[1] + " :" + names);
                c.send(":room 366 " + c.nick + " " + p[1] + " :End of /NAMES list.");
                break;
            case "PART":
                if (room.members.contains(c)) {
                    toAll(room, c.prefix() + " PART " + p[1]);
                    room.members.remove(c);
                }
                break;
            case "PRIVMSG":
                if (text.startsWith("DELMESSAGES #")) {
                    String[] d = text.split(" ");
                    Room target = rooms.get(d[1].substring(1));
                    if (target != null && target.ops.contains(c.nick)) toAll(target, c.prefix() + " " + text);
                    else c.send(":room 482 " + c.nick + " " + d[1] + " :You're not channel operator");
                } else if (room == null) {
                    Conn to = find(p[1]);
                    if (to != null) to.send(c.prefix() + " PRIVMSG " + p[1] + " :" + text);
                } else if (!room.members.contains(c)) {
                    c.send(":room 442 " + c.nick + " " + p[1] + " :You're not on that channel");
                } else if (banned(room, c) || room.muted.contains(c.nick.toLowerCase(Locale.ROOT))) {
                    c.send(":room 404 " + c.nick + " " + p[1] + " :Cannot send to channel");
                } else {
                    long id = nextId++;
                    for (Conn m : room.members) if (m != c) m.send("@msgid=" + id + " " + c.prefix() + " PRIVMSG " + p[1] + " :" + text);
                }
                break;
            case "TOPIC": // TOPIC #room :text (a member sets the room's topic; it is kept for those who join)
                if (!room.members.contains(c)) {
                    c.send(":room 442 " + c.nick + " " + p[1] + " :You're not on that channel");
                } else {
                    room.topic = text;
                    toAll(room, c.prefix() + " TOPIC " + p[1] + " :" + text);
                }
                break;
            case "MODE":
            case "KICK":
                if (!room.ops.contains(c.nick)) {
                    c.send(":room 482 " + c.nick + " " + p[1] + " :You're not channel operator");
                } else if (command.equals("KICK")) {
                    Conn victim = find(p[2]);
                    if (victim != null && room.members.contains(victim)) {
                        toAll(room, c.prefix() + " KICK " + p[1] + " " + victim.nick + " :" + c.nick);
                        room.members.remove(victim);
                    }
                } else {
                    mode(room, p[2], p[3]);
                    toAll(room, c.prefix() + " MODE " + p[1] + " " + p[2] + " " + p[3]);
                }
                break;
            case "QUIT": // out of the rooms before the link closes: the nick may log in again at once
                quit(c);
                c.socket.close();
                break;
            default:
                c.send(":room 421 " + c.nick + " " + command + " :Unknown command");
        }
    }

    private static void mode(Room room, String mode, String arg) {
        boolean on = mode.startsWith("+");
        String nick = arg.toLowerCase(Locale.ROOT);
        switch (mode.charAt(1)) {
            case 'b':
                if (on) room.bans.add(arg); else room.bans.remove(arg);
                break;
            case 'q':
                if (on) room.muted.add(nick); else room.muted.remove(nick);
                break;
            case 'o':
                if (on) room.ops.add(arg); else room.ops.remove(arg);
                break;
            default: // v: the member may transmit; the app keeps it
        }
    }

    /** A ban mask (nick!user@host, * for any text) matches the member. */
    private static boolean banned(Room room, Conn c) {
        for (String mask : room.bans) {
            String regex = ("\\Q" + mask + "\\E").replace("*", "\\E.*\\Q");
            if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(c.prefix().substring(1)).matches()) return true;
        }
        return false;
    }

    private Conn find(String nick) {
        for (Room room : rooms.values()) for (Conn m : room.members) if (m.nick.equalsIgnoreCase(nick)) return m;
        return null;
    }

    private static void toAll(Room room, String line) {
        for (Conn m : room.members) m.send(line);
    }

    synchronized void quit(Conn c) {
        for (Room room : rooms.values()) {
            if (room.members.remove(c)) toAll(room, c.prefix() + " QUIT :bye");
        }
    }
}
