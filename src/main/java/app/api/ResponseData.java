package app.api;

/**
 * The result an OperationListener receives when a server operation succeeds: the HTTP status and
 * the parsed reply.
 */
public class ResponseData {

    public final int statusCode;
    public final Object data;

    public ResponseData(int statusCode, Object data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
