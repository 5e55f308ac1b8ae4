/*
 * On success, removes the given item from the activity's media items, sets that list back on the
 * playlist, refreshes the adapter and shows the empty state once the playlist has no media left.
 * On error, it only shows a toast with the message, so the list and adapter are left unchanged.
 */
package app.ui.handlers;

import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import app.model.PlaylistItem;
import tv.ip.my.activities.MyPlaylistActivity;

public class PlaylistRemoveCallback implements OperationListener {

    public final MyPlaylistActivity activity;
    public final PlaylistItem item;

    public PlaylistRemoveCallback(MyPlaylistActivity activity, PlaylistItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onSuccess(Object result) {

        activity.mediaItems.remove(item);
        activity.playlist.setMediaList(activity.mediaItems);
        activity.adapter.notifyDataSetChanged();

        // The emptiness check is wrapped so that an exception from getMediaList only prints a
        // stack trace. The removal and adapter refresh above have already happened by then.
        try {

            if (activity.playlist.getMediaList().isEmpty()) {

                activity.showEmptyState();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onError(ApiError error)
    {

        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
    }
}
