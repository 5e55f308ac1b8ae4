/*
 * Operation listener for MyPlaylistActivity that reloads the playlists on both success and error;
 * an error's message is first shown in a short toast.
 */
package app.ui.handlers;

import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyPlaylistActivity;

public class PlaylistOpCallback implements OperationListener
{
    public final MyPlaylistActivity activity;

    public PlaylistOpCallback(MyPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object t)
    {
        activity.reloadPlaylists();
    }

    @Override
    public void onError(ApiError error)
    {
        // The toast is made directly, so this relies on onError being called on the UI thread.
        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
        activity.reloadPlaylists();
    }
}
