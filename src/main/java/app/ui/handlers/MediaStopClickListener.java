/*
 * Stop-then-delete handler for a media item. On click it dismisses the dialog and sends a STOP
 * action on the activity's session. Only when STOP succeeds does it ask the session to delete the
 * item, handing MediaLibraryDeleteCallback the listener itself. A STOP error shows a long toast
 * with the error message.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.widget.Toast;

import app.session.ApiError;
import app.session.ConnectionAction;
import app.api.OperationListener;
import app.model.MediaItem;
import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaStopClickListener implements DialogInterface.OnClickListener {

    final MyMediaLibraryListActivity activity;

    final MediaItem mediaItem;

    /** The stop listener: it deletes the media once STOP succeeds; outer is this click listener. */
    public abstract class DeleteAction implements OperationListener<Void> {
        public final MediaStopClickListener outer = MediaStopClickListener.this;
    }

    public MediaStopClickListener(MyMediaLibraryListActivity activity, MediaItem mediaItem) {
        this.activity = activity;
        this.mediaItem = mediaItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        activity.session.sendAction(ConnectionAction.STOP, new DeleteAction() {
            @Override
            public void onSuccess(Void response) {
                activity.session.deleteMedia(mediaItem.id, new MediaLibraryDeleteCallback(this));
            }

            @Override
            public void onError(ApiError error) {
                try {
                    // Uses the application context and discards any exception, so a failed toast
                    // goes no further than this handler.
                    Toast.makeText(activity.getApplicationContext(), error.message, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }
        });
    }
}
