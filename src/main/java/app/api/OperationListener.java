package app.api;

import app.session.ApiError;

/**
 * The result of an asynchronous server operation.
 */
public interface OperationListener<T> {

    void onSuccess(T result);

    void onError(ApiError error);
}
