package app.session;

/**
 * An error reported by a server operation: the message to show and its type ("player error" for
 * media the player could not open).
 */
public class ApiError {

    public String message;
    public String type;

    public ApiError(String type, String message) {
        this.type = type;
        this.message = message;
    }
}
