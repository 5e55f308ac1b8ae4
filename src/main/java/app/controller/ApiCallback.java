package app.controller;

import org.json.JSONException;

import app.util.ActivityEvent.NotificationType;

/**
 * Receives the reply to an ApiClient request, on the main thread. A reply with a 2xx status and a
 * JSON body is a success; anything else (another status, a body that is not JSON, no reply at all)
 * is a failure. Subclasses override the form they need: each form, left alone, hands the reply on
 * to the next one, so whichever form a subclass overrides is the one called.
 * <p>
 * Success: onSuccess(request, result, type) → onDataReceived(request, result, type) →
 * onSuccess(result, type). Failure: onFailure(request, result, type) → onError(request, result,
 * type) → onError(result, type) → onProfileIncomplete(result, type).
 */
public class ApiCallback {

    public void onSuccess(ApiRequest request, Object result, NotificationType type) {
        onDataReceived(request, result, type);
    }

    public void onDataReceived(ApiRequest request, Object result, NotificationType type) {
        try {
            onSuccess(result, type);
        } catch (JSONException e) {
            // The reply did not have the shape the callback reads: it is reported as a failure.
            request.errorMessage = e.toString();
            onFailure(request, result, type);
        }
    }

    public void onSuccess(Object result, NotificationType type) throws JSONException {
    }

    public void onFailure(ApiRequest request, Object result, NotificationType type) {
        onError(request, result, type);
    }

    public void onError(ApiRequest request, Object result, NotificationType type) {
        onError(result, type);
    }

    public void onError(Object result, NotificationType type) {
        onProfileIncomplete(result, type);
    }

    public void onProfileIncomplete(Object result, NotificationType type) {
    }
}
