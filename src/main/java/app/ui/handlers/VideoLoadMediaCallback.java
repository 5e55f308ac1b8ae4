/*
 * Hides the progress indicator when a media load finishes. On failure, it first shows the error's
 * message in a short toast.
 */
package app.ui.handlers;

import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyVideoActivity;

public class VideoLoadMediaCallback implements OperationListener<Void> {
    public final MyVideoActivity activity;

    @Override
    public void onSuccess(Void result) {
        activity.showProgress(false);
    }

    @Override
    public void onError(ApiError apiError) {
        // The error's message text is shown as it is.
        Toast.makeText(activity, apiError.message, Toast.LENGTH_SHORT).show();
        activity.showProgress(false);
    }

    public VideoLoadMediaCallback (MyVideoActivity activity) {
		this.activity = activity;
    }
}
