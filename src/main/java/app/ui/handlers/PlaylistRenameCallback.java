package app.ui.handlers;

import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import app.api.ResponseData;
import tv.ip.my.activities.MyPlaylistActivity;

/**
 * This class represents a playlist operation callback.
 *
 * The success result is ignored; on failure the error message is shown as a toast.
 */
public class PlaylistRenameCallback implements OperationListener {

    public final MyPlaylistActivity activity;

    public PlaylistRenameCallback(MyPlaylistActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {

        // The cast throws ClassCastException for a result that is not ResponseData. The value
        // itself is never used.
        @SuppressWarnings("unused")
        ResponseData responseObject = (ResponseData) result;
    }

    @Override
    public void onError(ApiError error)
    {
        // The API error message is shown as it is, with no fallback text.
        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
    }
}
