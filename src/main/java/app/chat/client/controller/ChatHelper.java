package app.chat.client.controller;

/** What the room server's protocol takes from the app: its name and key, and nicks as it writes them. */
public class ChatHelper {

    /** The app and its key, sent when the client registers (USER). */
    public static String chatAppId = "aulaam";
    public static String chatAppKey = "aulaam-android";

    /** The nick as the room server knows it: characters a nick may not hold become "_". */
    public static String formatNick(String nick) {
        return nick.replaceAll("[^A-Za-z0-9_\\-\\[\\]\\\\`^{}|]", "_");
    }
}
