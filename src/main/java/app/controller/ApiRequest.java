package app.controller;

import app.util.ActivityEvent.NotificationType;

/**
 * One request to the API server and what came back: the HTTP status, the reply's text, and the
 * error when no reply could be read (a network failure, or a reply that is not JSON, such as an
 * empty body).
 */
public class ApiRequest {

    public final String method;
    public final String path;
    public final NotificationType type;

    /** The HTTP status of the reply; 0 when no reply came. */
    public int statusCode;
    /** The reply's text, as the server sent it (a JSON array of {field, cause} on an error). */
    public String body;
    /** The exception that stopped the reply being read, as text (e.g. a JSONException on an empty body). */
    public String errorMessage;

    public ApiRequest(String method, String path, NotificationType type) {
        this.method = method;
        this.path = path;
        this.type = type;
    }
}
