package app.controller;

import app.chat.client.db.ApiHelper;

/**
 * The client of the app's HTTP API (the "MAS" server) and the user's session with it: the
 * credentials that a login gives, kept in the local store when a setter is told to save.
 */
public class ApiClient {

    static final String KEY_PREFIX = "api_client_";

    public String token;
    public String password;
    public String login;
    public String nickname;
    public String email;
    public String phone;
    public String country;
    public String deviceToken;
    public boolean admin;
    public boolean loggedIn;
    public String masServer;

    public ApiClient(String token, String password, String login, String nickname, String email, boolean admin, boolean save) {
        this.token = token;
        this.password = password;
        this.login = login;
        this.nickname = nickname;
        this.email = email;
        this.admin = admin;
        if (save) {
            save("token", token);
            save("password", password);
            save("login", login);
            save("nickname", nickname);
            save("email", email);
            save("admin", String.valueOf(admin));
        }
    }

    /** The session saved in the local store, or null when none was saved. */
    public static ApiClient restore() {
        String token = read("token");
        String login = read("login");
        if (token == null && login == null) {
            return null;
        }
        ApiClient client = new ApiClient(token, read("password"), login, read("nickname"), read("email"),
                Boolean.parseBoolean(read("admin")), false);
        client.phone = read("phone");
        client.country = read("country");
        client.loggedIn = Boolean.parseBoolean(read("logged_in"));
        return client;
    }

    public void setToken(String token, boolean save) {
        this.token = token;
        if (save) save("token", token);
    }

    public void setNickname(String nickname, boolean save) {
        this.nickname = nickname;
        if (save) save("nickname", nickname);
    }

    public void setAdmin(boolean admin, boolean save) {
        this.admin = admin;
        if (save) save("admin", String.valueOf(admin));
    }

    public void setEmail(String email, boolean save) {
        this.email = email;
        if (save) save("email", email);
    }

    public void setPhone(String phone, boolean save) {
        this.phone = phone;
        if (save) save("phone", phone);
    }

    public void setCountry(String country, boolean save) {
        this.country = country;
        if (save) save("country", country);
    }

    public void setLoggedIn(boolean loggedIn, boolean save) {
        this.loggedIn = loggedIn;
        if (save) save("logged_in", String.valueOf(loggedIn));
    }

    public String getEmail() {
        return email;
    }

    /** Forgets the session, here and in the local store. */
    public void clearSession() {
        token = null;
        password = null;
        login = null;
        nickname = null;
        email = null;
        phone = null;
        country = null;
        admin = false;
        loggedIn = false;
        for (String key : new String[]{"token", "password", "login", "nickname", "email", "phone", "country", "admin", "logged_in"}) {
            save(key, null);
        }
    }

    private static void save(String key, String value) {
        ApiHelper.instance.putString(KEY_PREFIX + key, value);
    }

    private static String read(String key) {
        return ApiHelper.instance.getString(KEY_PREFIX + key);
    }
}
