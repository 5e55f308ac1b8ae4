package app.chat.client.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.ChatMessage;
import app.chat.client.model.ChannelDb;
import app.chat.protocol.ChatMode;
import app.chat.room.ChatPresenter;
import app.controller.AppController;
import platform.client.common.util.Event;
import tv.ip.aulaam.R;

/**
 * The user's session on a room server: the connection (client), whether it is registered, and the
 * room's messages and members as they come (channelDb).
 */
public class RoomSession {

    public final ChannelDb channelDb = new ChannelDb();
    public final Client client = new Client();
    /** The server took the user's login (it welcomed the user). */
    public boolean connected;

    final ChatController controller;
    final Handler main = new Handler(Looper.getMainLooper());

    RoomSession(ChatController controller) {
        this.controller = controller;
    }

    /**
     * The connection to the room server, which speaks lines like IRC: PASS, NICK and USER to log in,
     * JOIN and PART a #room, PRIVMSG, MODE (+b ban mask, +q mute, +o operator, +v may transmit),
     * KICK and QUIT. Lines are written in order on one thread; read lines are handled on the main
     * thread.
     */
    public class Client {

        /** The calls as the chat screen reaches them (client.connection, connection.api). */
        public final Client connection = this;
        public final Client api = this;
        /** The user's nick on the server. */
        public String nick;

        private final ExecutorService writer = Executors.newSingleThreadExecutor();
        private volatile Socket socket;
        private Writer out;
        private Thread reader;
        /** The logins made (on the main thread): lines still coming from an earlier one are dropped. */
        private int logins;

        /**
         * Connects and logs in, afresh (a connection still open is ended first, see end()): password
         * (the session's token) for user, with the app's id (its key is not checked by this server)
         * and mode as USER's mode. The four options are those of the protocol that this app leaves off.
         */
        public void connect(final String host, final int port, String nick, final String user, final String password,
                            final Object appId, Object appKey, final int mode, boolean option1, boolean option2,
                            final String version, boolean option3, boolean option4) {
            this.nick = ChatHelper.formatNick(nick);
            AppController.instance.config.userLogin = user;
            channelDb.clear();
            connected = false;
            final int login = ++logins;
            AppController.instance.txGranted = false; // a grant holds in its room only
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        end();
                        final Socket opened = socket = new Socket(host, port);
                        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                        reader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                read(opened, in, login);
                            }
                        }, "room-reader");
                        reader.start();
                        write("PASS " + password);
                        write("NICK " + Client.this.nick);
                        write("USER " + user + " " + mode + " " + appId + " :" + version);
                    } catch (IOException e) {
                        Log.w("RoomSession", "connect: " + e);
                    }
                }
            });
        }

        public void requestJoinChannel(String channel) {
            send("JOIN #" + channel);
        }

        /** Leaves the room the user is in. */
        public void requestLeaveChannel() {
            send("PART #" + controller.channel);
        }

        public void requestKick(String nick, String channel) {
            send("KICK #" + channel + " " + nick);
        }

        /** Mutes (or lets speak again) the member in the room the user is in. */
        public void requestChannelSetChatMuteUsers(String nick, String userId, boolean muted) {
            send("MODE #" + controller.channel + (muted ? " +q " : " -q ") + ChatHelper.formatNick(nick));
        }

        public void setChannelMode(String mode, String channel, String mask) {
            send("MODE #" + channel + " " + mode + " " + mask);
        }

        public void sendMessage(String text, String target, ChatMode mode) {
            send(mode.command + " " + target + " :" + text);
        }

        /** Says goodbye and closes the connection. */
        public void disconnect() {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    end();
                }
            });
        }

        /**
         * Ends the link (on the writer's thread): QUIT, then a wait (5 s at most) until the server has
         * closed it, for the server refuses the nick again while the old login is still in a room.
         */
        private void end() {
            if (socket == null) {
                return;
            }
            try {
                write("QUIT");
                reader.join(5000);
            } catch (IOException | InterruptedException ignored) {
                // gone already
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }

        private void send(final String line) {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (socket != null) {
                            write(line);
                        }
                    } catch (IOException e) {
                        Log.w("RoomSession", "send: " + e);
                    }
                }
            });
        }

        private void write(String line) throws IOException {
            out.write(line + "\r\n");
            out.flush();
        }

        private void read(final Socket from, BufferedReader in, final int login) {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    final String received = line;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (login == logins) {
                                handle(received);
                            }
                        }
                    });
                }
            } catch (IOException ignored) {
                // closed
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (socket == from || socket == null) {
                        connected = false;
                    }
                }
            });
        }
    }

    /** A line from the server: [@msgid=N] [:nick!user@host] COMMAND params [:text]. */
    void handle(String line) {
        long id = -1;
        if (line.startsWith("@")) {
            id = Long.parseLong(line.substring(line.indexOf('=') + 1, line.indexOf(' ')));
            line = line.substring(line.indexOf(' ') + 1);
        }
        String from = "";
        if (line.startsWith(":")) {
            from = line.substring(1, line.indexOf(' ')).split("!")[0];
            line = line.substring(line.indexOf(' ') + 1);
        }
        int colon = line.indexOf(" :");
        String text = colon < 0 ? null : line.substring(colon + 2);
        String[] p = (colon < 0 ? line : line.substring(0, colon)).split(" ");
        ChatPresenter listener = controller.roomListener;
        String me = client.nick;
        switch (p[0]) {
            case "001":
                connected = true;
                break;
            case "353": // the members: @nick for operators
                for (String name : text.split(" ")) {
                    channelDb.users.put(name.replace("@", ""), name.startsWith("@"));
                }
                if (listener != null) listener.onUserAdded(me);
                break;
            case "JOIN":
                if (!channelDb.users.containsKey(from)) channelDb.users.put(from, false);
                if (listener != null) listener.onUserAdded(from);
                break;
            case "PART":
            case "QUIT":
                channelDb.users.remove(from);
                if (listener != null) listener.onUserRemoved(from);
                break;
            case "PRIVMSG": {
                if (!p[1].startsWith("#")) { // a private line to the user
                    AppController.instance.onChatLine(from, text);
                    break;
                }
                ChatMessage message = new ChatMessage();
                message.id = id;
                message.chatId = controller.channel;
                message.sender = from;
                message.text = text;
                message.timestamp = AppController.instance.getTimeSinceSync();
                channelDb.messages.add(message);
                Event event = new Event();
                event.type = Event.Type.NOTIFICATION_CHAT;
                event.room = controller.channel;
                event.text = text;
                AppController.instance.dispatchEvent(event);
                if (listener != null) listener.onMessageReceived(from, false);
                break;
            }
            case "DELMESSAGES": // DELMESSAGES #room id ...
                for (int i = 2; i < p.length; i++) {
                    channelDb.remove(Long.parseLong(p[i]));
                }
                if (listener != null) listener.onEventReceived(null, from);
                break;
            case "332": // the room's topic, on joining: its shared "yt" playlist
            case "TOPIC": // another member changed it ("" for none); the user's own change is in the player already
                if (!from.equalsIgnoreCase(me)) {
                    AppController.instance.mediaPlayer.updatePlaylist(text == null || text.isEmpty() ? null : text);
                }
                break;
            case "KICK":
                channelDb.users.remove(p[2]);
                if (p[2].equalsIgnoreCase(me)) connected = false;
                if (listener != null) {
                    listener.onEventReceived(notice(R.string.room_event_kick, from, p[2]), from);
                    if (p[2].equalsIgnoreCase(me)) listener.onRefresh(); else listener.onUserRemoved(p[2]);
                }
                break;
            case "MODE":
                mode(from, p[2], p[3], listener);
                break;
            default:
                if (p[0].matches("[4-5]\\d\\d") && listener != null) { // refused: the server's reason
                    listener.onEventReceived(text, from);
                }
        }
        if (Arrays.asList("353", "JOIN", "PART", "QUIT", "KICK", "MODE").contains(p[0])) {
            AppController.instance.setRoomUsers(channelDb.users);
        }
    }

    private void mode(String from, String mode, String target, ChatPresenter listener) {
        boolean on = mode.charAt(0) == '+';
        switch (mode.charAt(1)) {
            case 'b':
                if (on && listener != null) listener.onEventReceived(notice(R.string.room_event_ban, from, target), from);
                break;
            case 'q':
                channelDb.setMuted(target, on);
                if (listener != null) listener.onStateChanged(target, on ? "muted" : "talking", null, null);
                break;
            case 'o':
                channelDb.users.put(target, on);
                if (listener != null) listener.onUserUpdated(target, target);
                break;
            case 'v':
                if (target.equalsIgnoreCase(client.nick)) AppController.instance.txGranted = on;
                break;
        }
    }

    private static String notice(int format, String by, String whom) {
        return AppController.instance.application.getString(format, by, whom);
    }
}
