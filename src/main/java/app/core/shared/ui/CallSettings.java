package app.core.shared.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import app.controller.ApiCallback;
import app.controller.ApiClient;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.core.shared.data.AuthCallback;
import app.util.ActivityEvent;
import app.util.ActivityEvent.NotificationType;

/**
 * The base of the login and registration screen: it builds the views (setupViews), holds the
 * controller, and sends the account requests through authService, whose replies come back to the
 * screen's hooks on the main thread. A screen overrides the hooks it answers.
 */
public abstract class CallSettings extends AppCompatActivity {

    public AppController appController;
    /** The account requests: logins, registration of a nick, the user's info. */
    public final AuthService authService = new AuthService();
    /** Told when the server refuses the session (see AuthService.fetchUserInfo). */
    public AuthCallback authCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appController = AppController.instance;
        authCallback = createAuthCallback();
        setupViews();
    }

    /** Sets the content view and its listeners. */
    public abstract void setupViews();

    public boolean isActivityClosing() {
        return isFinishing() || isDestroyed();
    }

    public boolean isRegistrationScreen() {
        return false;
    }

    public boolean hasSession() {
        return appController.isSessionReady();
    }

    public boolean isForced(boolean reset) {
        return false;
    }

    public void proceedAfterLogin() {
    }

    public AuthCallback createAuthCallback() {
        return null;
    }

    // --- The replies. A login's hook gets the token, the login and the password on success
    // (request null), or the request that failed. params carries the token, the nick (userId)
    // and the admin flag.

    public void onThirdPartLoginResult(String token, String login, String password, ActivityEvent params, ApiRequest request) {
    }

    public void onProjectLoginResult(String token, String login, String password, ActivityEvent params, ApiRequest request) {
    }

    public void onLoginResult(String token, String login, String password, ActivityEvent params, ApiRequest request) {
    }

    public void onEmployeeLoginResult(String token, String login, String password, ActivityEvent params, ApiRequest request) {
    }

    public void onPreLogin(ActivityEvent params, ApiRequest request) {
    }

    /** The account after a registration or a user-info request: its nick comes first (null when it has none). */
    public void onRegisterResponse(String token, String email, String phone, String phoneCode, String photoSha, String login,
                                   String country, boolean isDevice, ActivityEvent params, ApiRequest request) {
    }

    /** A reply that is no account: field errors, no reply at all, or an empty body (which means done). */
    public void onErrorResponse(ActivityEvent params, ApiRequest request) {
    }

    /** The account requests of the screen, sent with ApiClient; api is the service itself. */
    public class AuthService {

        public final AuthService api = this;

        /** Third-party login (a school code or a CPF, and a birth date): onThirdPartLoginResult. */
        public void authenticate(String appId, final String login, final String password) {
            client().authenticate(appId, login, password, new ApiCallback() {
                @Override
                public void onSuccess(ApiRequest request, Object result, NotificationType type) {
                    JSONObject reply = object(result);
                    onThirdPartLoginResult(text(reply, "token"), text(reply, "login"), password, event(reply), null);
                }

                @Override
                public void onFailure(ApiRequest request, Object result, NotificationType type) {
                    onThirdPartLoginResult(null, login, password, new ActivityEvent(), request);
                }
            });
        }

        /** Project login with a nick and a password: onProjectLoginResult. */
        public void login(final String nick, final String password) {
            client().login(nick, password, new ApiCallback() {
                @Override
                public void onSuccess(ApiRequest request, Object result, NotificationType type) {
                    JSONObject reply = object(result);
                    onProjectLoginResult(text(reply, "token"), text(reply, "login"), password, event(reply), null);
                }

                @Override
                public void onFailure(ApiRequest request, Object result, NotificationType type) {
                    onProjectLoginResult(null, nick, password, new ActivityEvent(), request);
                }
            });
        }

        /**
         * Registers the nick for the logged-in account. The account comes to onRegisterResponse, and
         * so does a server failure (no reply, or a 5xx), for which the screen offers a retry; any
         * other reply goes to onErrorResponse. The screen passes the password twice (confirmation);
         * the server checks the one.
         */
        public void registerUser(final String nick, String name, String email, String password, String deviceToken,
                                 String confirmation) {
            final ApiClient client = client();
            client.registerUser(nick, name, email, password, deviceToken, new ApiCallback() {
                @Override
                public void onSuccess(ApiRequest request, Object result, NotificationType type) {
                    account(object(result));
                }

                @Override
                public void onFailure(ApiRequest request, Object result, NotificationType type) {
                    ActivityEvent params = session(client, nick);
                    if (request.statusCode == 0 || request.statusCode >= 500) {
                        onRegisterResponse(null, null, null, null, null, null, null, false, params, request);
                    } else {
                        onErrorResponse(params, request);
                    }
                }
            });
        }

        /**
         * The account's info, to onRegisterResponse; a refused session (401) goes to authCallback,
         * any other failure to onErrorResponse. The user info has no pages: offset and limit (the
         * screen passes 0, 0) are not sent.
         */
        public void fetchUserInfo(String login, String deviceToken, int offset, int limit) {
            final ApiClient client = client();
            client.fetchUserInfo(login, new ApiCallback() {
                @Override
                public void onSuccess(ApiRequest request, Object result, NotificationType type) {
                    account(object(result));
                }

                @Override
                public void onFailure(ApiRequest request, Object result, NotificationType type) {
                    if (request.statusCode == 401 && authCallback != null) {
                        authCallback.onAuthFailure();
                    } else {
                        onErrorResponse(session(client, client.nickname), request);
                    }
                }
            });
        }

        private ApiClient client() {
            return appController.client();
        }

        private void account(JSONObject reply) {
            onRegisterResponse(text(reply, "nick"), text(reply, "email"), text(reply, "phone"), text(reply, "country"),
                    null, text(reply, "login"), text(reply, "country"), false, event(reply), null);
        }
    }

    static JSONObject object(Object result) {
        return result instanceof JSONObject ? (JSONObject) result : new JSONObject();
    }

    /** The text of a field, or null when it is missing or JSON null. */
    static String text(JSONObject reply, String name) {
        return reply.isNull(name) ? null : reply.optString(name);
    }

    /** The token, nick and admin flag of a reply. */
    static ActivityEvent event(JSONObject reply) {
        ActivityEvent params = new ActivityEvent();
        params.token = text(reply, "token");
        params.userId = text(reply, "nick");
        params.isAdmin = reply.optBoolean("admin");
        return params;
    }

    /** The session as it stands, with the nick asked for. */
    static ActivityEvent session(ApiClient client, String nick) {
        ActivityEvent params = new ActivityEvent();
        params.token = client.token;
        params.userId = nick;
        params.isAdmin = client.admin;
        return params;
    }
}
