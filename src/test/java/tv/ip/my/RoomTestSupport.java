package tv.ip.my;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import stubs.api.ApiServer;
import stubs.api.Json;
import stubs.room.RoomServer;

/** The class tests' setup: the API and room servers, ana signed in with the class t7, and other users as plain room clients. */
public class RoomTestSupport {

    public final ApiServer api;
    public final RoomServer rooms;
    public final ApiServer.Account ana;

    /** ana is in class t7 (operator when asked) with the given message limit; her class lists the live channel live1, whose room is on the same server. */
    public RoomTestSupport(boolean operator, int messageLimit) throws Exception {
        api = AppTestSupport.startServer();
        rooms = new RoomServer(api, 0).start();
        ana = AppTestSupport.signIn(api, "ana", "pw", "ana");
        ana.rooms.add(Json.object("id", "t7", "title", "7º ano A", "server", rooms.address(), "operator", operator,
                "message_limit", messageLimit, "tx_limit", 600));
        ana.channels.add(Json.object("id", "live1", "name", "live1", "title", "Aula ao vivo", "priority", 1, "server", rooms.address()));
    }

    public void stop() throws Exception {
        rooms.stop();
        api.stop();
    }

    /** Another user in the room, as a plain line client (operator of t7 when asked). */
    public Peer peer(String nick, boolean operator) throws Exception {
        ApiServer.Account account = api.addAccount(nick, "pw");
        account.nick = nick;
        account.rooms.add(Json.object("id", "t7", "operator", operator));
        Peer peer = new Peer(rooms.address());
        peer.send("PASS " + api.openSession(account) + "\r\nNICK " + nick + "\r\nUSER " + nick + " 4 x :test\r\nJOIN #t7");
        peer.await("366");
        return peer;
    }

    public static class Peer {
        final Socket socket;
        final BufferedReader in;
        final Writer out;

        Peer(String address) throws Exception {
            String[] hostPort = address.split(":");
            socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        public void send(String lines) throws Exception {
            out.write(lines + "\r\n");
            out.flush();
        }

        /** Reads lines until one holds the text, and returns it. */
        public String await(String text) throws Exception {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.contains(text)) {
                    return line;
                }
            }
            fail("no " + text);
            return null;
        }
    }
}
