package app.ui.handlers;

import android.widget.Toast;

import app.api.OperationListener;
import app.session.ApiError;
import tv.ip.my.activities.MyVideoActivity;

/** The bot's state after a media was put in it: the controls follow it; an error shows a toast. */
public class VideoStateCallback implements OperationListener<Void> {
    public final MyVideoActivity activity;

    public VideoStateCallback(MyVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Void result) {
        activity.updateControls();
    }

    @Override
    public void onError(ApiError error) {
        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
    }
}
