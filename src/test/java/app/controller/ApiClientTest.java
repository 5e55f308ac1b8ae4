/*
 * Tests ApiClient's account requests against a local ApiServer. setUp points ApiHelper's
 * mas_server setting at that server and registers two accounts. Replies reach callbacks through
 * the main looper, so call and await sleep and idle the looper until the callbacks have been
 * recorded. Reply captures the four-argument onSuccess and onFailure forms;
 * callbackFormsGetTheReply covers the other overloads a caller may implement. tearDown stops the
 * server and clears the static session listener.
 */
package app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.chat.client.db.ApiHelper;
import app.util.ActivityEvent.NotificationType;
import stubs.api.ApiServer;
import tv.ip.my.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private ApiServer server;

    /** Records which callback form was called, with what. */
    static class Reply extends ApiCallback {
        /**
         * Each callback appends its form's name, so a test can check that exactly one of success
         * or failure fired.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The last request and result seen. Since each call awaits a single callback, these belong
         * to that call.
         */
        ApiRequest request;
        Object result;

        @Override
        public void onSuccess(ApiRequest request, Object result, NotificationType type) {
            record("success", request, result);
        }

        @Override
        public void onFailure(ApiRequest request, Object result, NotificationType type) {
            record("failure", request, result);
        }

        void record(String call, ApiRequest request, Object result) {
            calls.add(call);
            this.request = request;
            this.result = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. The server's url() becomes the client's base
        // URL through mas_server.
        server = new ApiServer(0).start();
        // ApiHelper is initialised before its settings are written.
        ApiHelper.init(RuntimeEnvironment.getApplication());
        ApiHelper.ChatSettings.setString("mas_server", server.url());
        // An account is a code plus a date, and the date serves as its password in these tests.
        // Ana gets the nick ana_am; no nick is set here for the second account.
        ApiServer.Account ana = server.addAccount("12345678901", "01-02-2000");
        ana.nick = "ana_am";
        server.addAccount("98765432100", "03-04-1990");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stop(server);
        // The listener is static, so it is cleared to keep one test's listener from reaching the
        // next.
        ApiClient.listener = null;
    }

    /** Runs the main looper until the calls list has n entries. */
    static void await(List<String> calls, int n) throws InterruptedException {
        // Polls at most 500 times at 10 ms each, about five seconds, idling the looper on each
        // pass so posted callbacks run. The assert fails if n callbacks are not reached, and it
        // also fails on extra ones.
        for (int i = 0; i < 500 && calls.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, calls.size());
    }

    /**
     * Sends one request by name. For authenticate and login the args are a code or nick and a
     * date. For register and the default nick check, args[0] is a nick. "user" fetches the
     * client's own login. Waits for exactly one callback.
     */
    Reply call(ApiClient client, String what, String... args) throws Exception {
        Reply reply = new Reply();
        switch (what) {
            case "authenticate": client.authenticate("aulaam", args[0], args[1], reply); break;
            case "login": client.login(args[0], args[1], reply); break;
            // Registration reuses the session's password and a fixed push token.
            case "register": client.registerUser(args[0], "Bia", null, client.password, "push-1", reply); break;
            case "user": client.fetchUserInfo(client.login, reply); break;
            default: client.checkNickname(args[0], reply);
        }
        await(reply.calls, 1);
        return reply;
    }

    /** Logs a known code in: a session the client then uses for the account's own requests. */
    ApiClient loggedIn(String login, String password) throws Exception {
        // Authenticates through an empty client, then builds a session client from the returned
        // token and login. The last flag is true only for clients built here; the forged client,
        // built with false, is refused on device_id.
        JSONObject reply = (JSONObject) call(new ApiClient(null, null, null, null, null, false, false), "authenticate", login, password).result;
        return new ApiClient(reply.getString("token"), password, reply.getString("login"), "", "", false, true);
    }

    @Test
    public void thirdPartyAndProjectLogins() throws Exception {
        ApiClient anonymous = new ApiClient(null, null, null, null, null, false, false);
        Reply ok = call(anonymous, "authenticate", "12345678901", "01-02-2000");
        JSONObject session = (JSONObject) ok.result;
        assertEquals("[success]", ok.calls.toString());
        assertEquals("ana_am", session.getString("nick"));
        assertFalse(session.getString("token").isEmpty());

        assertEquals(401, call(anonymous, "authenticate", "11111111111", "01-02-2000").request.statusCode);
        assertEquals(403, call(anonymous, "authenticate", "12345678901", "02-02-2000").request.statusCode);

        // login accepts the nick in any case (ANA_AM) and returns the code as login. A wrong
        // password gets 401.
        assertEquals("12345678901", ((JSONObject) call(anonymous, "login", "ANA_AM", "01-02-2000").result).getString("login"));
        assertEquals(401, call(anonymous, "login", "ana_am", "wrong").request.statusCode);
    }

    @Test
    public void registrationRepliesAndErrors() throws Exception {
        ApiClient bia = loggedIn("98765432100", "03-04-1990");
        // Errors come back as a JSON array of field and cause objects: ana_am is a duplicate and
        // 1bia is invalid.
        JSONArray duplicate = (JSONArray) call(bia, "register", "ana_am").result;
        assertEquals("nick", duplicate.getJSONObject(0).getString("field"));
        assertEquals("duplicate", duplicate.getJSONObject(0).getString("cause"));
        assertEquals("invalid", ((JSONArray) call(bia, "register", "1bia").result).getJSONObject(0).getString("cause"));

        // A valid nick returns the user object. The fetch that follows shows the new nick with
        // role user.
        assertEquals("bia_am", ((JSONObject) call(bia, "register", "bia_am").result).getString("nick"));
        JSONObject user = (JSONObject) call(bia, "user").result;
        assertEquals("bia_am", user.getString("nick"));
        assertEquals("user", user.getString("role"));

        // The same nick again: the server answers 204 with no body, which the client reports as
        // the JSON error that CustomRegistrationActivity.onErrorResponse takes for a success.
        Reply again = call(bia, "register", "bia_am");
        assertEquals("[failure]", again.calls.toString());
        assertEquals("org.json.JSONException: End of input at character 0 of ", again.request.errorMessage);

        // Another client's session is not this device's.
        ApiClient forged = new ApiClient(bia.token, bia.password, "12345678901", "", "", false, false);
        assertEquals("device_id", ((JSONArray) call(forged, "user").result).getJSONObject(0).getString("field"));
    }

    @Test
    public void callbackFormsGetTheReply() throws Exception {
        final List<String> calls = new ArrayList<>();
        ApiClient anonymous = new ApiClient(null, null, null, null, null, false, false);
        // The nick check's form (CustomRegistrationActivity): a 404 means free, a known nick is an error.
        ApiCallback nickCheck = new ApiCallback() {
            @Override
            public void onSuccess(ApiRequest response, Object obj, NotificationType type) {
                calls.add("free " + response.statusCode);
            }

            @Override
            public void onError(Object err, NotificationType type) {
                calls.add("taken " + type);
            }
        };
        // A free nick reaches onSuccess with status 404. A taken one, matched despite the
        // different case, reaches onError with the request's notification type.
        anonymous.checkNickname("nobody", nickCheck);
        await(calls, 1);
        anonymous.checkNickname("Ana_AM", nickCheck);
        await(calls, 2);

        // onSuccess(result) + onFailure(request, ...): a reply the callback cannot read fails.
        anonymous.authenticate("aulaam", "12345678901", "01-02-2000", new ApiCallback() {
            @Override
            public void onSuccess(Object result, NotificationType type) throws JSONException {
                calls.add(((JSONObject) result).getString("missing"));
            }

            @Override
            public void onFailure(ApiRequest request, Object result, NotificationType type) {
                // The JSONException thrown in onSuccess is routed to onFailure, with its message
                // in request.errorMessage.
                calls.add("unread " + request.errorMessage.contains("missing"));
            }
        });
        await(calls, 3);

        // onDataReceived + onProfileIncomplete (SelectedItemsCallback): no server listening.
        ApiCallback profile = new ApiCallback() {
            @Override
            public void onDataReceived(ApiRequest request, Object sender, NotificationType type) {
                calls.add("data " + request.statusCode);
            }

            @Override
            public void onProfileIncomplete(Object sender, NotificationType type) {
                calls.add("incomplete " + sender.toString().contains("ConnectException"));
            }
        };
        // sendRequest asks for the nick path directly, and its 200 reaches onDataReceived.
        anonymous.sendRequest("/nick/ana_am", NotificationType.NOTIFICATION_CHECK_NICK, profile);
        await(calls, 4);
        // Loopback port 1 refuses the connection. The ConnectException is passed to
        // onProfileIncomplete as sender.
        anonymous.masServer = "http://127.0.0.1:1";
        anonymous.fetchUserInfo("x", profile);
        await(calls, 5);
        assertEquals("[free 404, taken NOTIFICATION_CHECK_NICK, unread true, data 200, incomplete true]", calls.toString());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        final List<String> told = new ArrayList<>();
        ApiClient.listener = new ApiClient.SessionListener() {
            @Override
            public void onNotAuthenticated() {
                told.add("login screen");
            }
        };
        ApiClient ana = loggedIn("12345678901", "01-02-2000");
        String token = ana.token;
        ana.logout(false, false);
        assertEquals("[login screen]", told.toString());
        assertNull(ana.token);
        assertNull(ApiClient.restore());

        ApiClient stale = new ApiClient(token, "01-02-2000", "12345678901", "", "", false, false);
        // The loop waits up to about a second for the server to remove the token from its sessions
        // before the stale client tries it.
        for (int i = 0; i < 100 && server.sessions.containsKey(token); i++) {
            Thread.sleep(10);
        }
        assertEquals(401, call(stale, "user").request.statusCode);
        assertTrue(server.sessions.isEmpty());
    }
}
