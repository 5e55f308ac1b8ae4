package tv.ip.my;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.chat.ChatServiceLink;
import app.chat.ChatPacket;
import app.chat.client.db.ApiHelper;
import app.controller.ApiClient;
import app.controller.AppController;
import stubs.api.ApiServer;
import stubs.api.ChatApi;

/** What the screen tests share: the stub API server, a signed-in user, waiting for replies. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the stub API server on a free loopback port and points the app's mas_server setting at it. */
    public static ApiServer startServer() throws Exception {
        // FileProvider keeps its roots per authority in a static map built from the first test's data
        // folder; each test has a folder of its own
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        ApiServer server = new ApiServer(0).start();
        ApiHelper.ChatSettings.setString("mas_server", server.url());
        return server;
    }

    /**
     * Makes an account on the server and signs it in as the login screen leaves it: the saved session,
     * logged in, with its nick, and the terms accepted.
     */
    public static ApiServer.Account signIn(ApiServer server, String login, String password, String nick) {
        ApiServer.Account account = server.addAccount(login, password);
        account.nick = nick;
        ApiClient client = new ApiClient(server.openSession(account), password, login, "", "", false, true);
        client.setLoggedIn(true, true);
        client.setNickname(nick, true);
        AppController.instance.apiClient = client;
        ApiHelper.instance.putString("accepted_terms_version", "1");
        return account;
    }

    /**
     * Stops the stub server once the requests in flight have their replies queued, so that no reply of
     * one test reaches the next one's main looper (Robolectric clears the queue between tests).
     */
    public static void stop(ApiServer server) throws Exception {
        java.lang.reflect.Field field = ApiClient.class.getDeclaredField("http");
        field.setAccessible(true);
        okhttp3.OkHttpClient http = (okhttp3.OkHttpClient) field.get(null);
        for (int i = 0; i < 500 && http != null && http.dispatcher().runningCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds (replies arrive from other threads), at most 5 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the server's stub chat service and points the app's chat_server setting at it. */
    public static ChatApi startChat(ApiServer server) throws Exception {
        ChatApi chat = ChatApi.of(server).start();
        ApiHelper.ChatSettings.setString("chat_server", chat.url());
        return chat;
    }

    /** A second user's link to the stub chat service (the app's own ChatServiceLink); the packets it gets go to got. */
    public static ChatServiceLink connect(ChatApi chat, ApiClient client, List<JSONObject> got) {
        ChatServiceLink link = new ChatServiceLink(new ChatServiceLink.Receiver() {
            @Override
            public void onPacket(ChatServiceLink link, ChatPacket packet, JSONObject json) {
                got.add(json);
            }

            @Override
            public void onClosed(ChatServiceLink link) {
            }
        });
        link.connect(client, chat.url());
        return link;
    }

    /** Runs the main looper until the value is there (not null), at most 5 s, and gives it. */
    public static <T> T waitForValue(java.util.function.Supplier<T> value) throws InterruptedException {
        waitFor(() -> value.get() != null);
        return value.get();
    }

    /** The same as waitFor, letting the main looper's clock run on by step ms each time (for posted delays). */
    public static void waitFor(BooleanSupplier condition, long step) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
