package app.ui.handlers;

import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyVideoActivity;

/**
 * Clears the activity's busy state on both success and failure. A failure first shows the error
 * message as a short toast.
 */
public class VideoInitialRefreshCallback implements OperationListener<Void> {
    /**
     * Finaliza o estado de ocupação após a confirmação da operação.
     */
    @Override
    public void onSuccess(Void result) {
        activity.setBusy(false);
    }

    /**
     * Exibe o erro e finaliza o estado de ocupação.
     */
    @Override
    public void onError(ApiError error) {
        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
        activity.setBusy(false);
    }

    public final MyVideoActivity activity;

    public VideoInitialRefreshCallback(MyVideoActivity activity) {
        this.activity = activity;
    }
}
