/*
 * Reacts to a playlist operation result by reloading the activity's playlist in both outcomes. On
 * error it first shows the error message as a short toast.
 */
package app.ui.handlers;

import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyPlaylistActivity;

public class PlaylistRefreshCallback implements OperationListener {

    public final MyPlaylistActivity activity;

    public PlaylistRefreshCallback(MyPlaylistActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {

        activity.reloadPlaylist();
    }
    @Override
    public void onError(ApiError error)
    {
        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();

        activity.reloadPlaylist();
    }
}
