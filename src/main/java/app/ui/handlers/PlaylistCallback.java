/*
 * Completion listener for playlist operations on MyPlaylistActivity. Success reloads the playlist,
 * and an error shows the message in a short toast and then reloads too, so the list is refreshed
 * after either outcome.
 */
package app.ui.handlers;

import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyPlaylistActivity;

public class PlaylistCallback implements OperationListener<Void> {

    private final MyPlaylistActivity activity;

    public PlaylistCallback(MyPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Void response) {
        activity.reloadPlaylist();
    }

    @Override
    public void onError(ApiError error) {
        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
        activity.reloadPlaylist();
    }
}
