/*
 * Rename dialog button handler: it copies the EditText's text into the MediaItem's name and sends
 * that name to the server through the activity's session. The local item is changed before the
 * request is made. On error only a short toast with the error message is shown, so the item keeps
 * the new name either way.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import app.model.MediaItem;
import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaRenameClickListener implements DialogInterface.OnClickListener {

    private final MyMediaLibraryListActivity activity;

    private final MediaItem mediaItem;
    private final EditText nameInput;

    public MediaRenameClickListener(MyMediaLibraryListActivity activity, MediaItem mediaItem, EditText nameInput) {
        this.activity = activity;
        this.mediaItem = mediaItem;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        mediaItem.name = nameInput.getText().toString();
        //Updating item
        activity.session.updateMedia(mediaItem.id, mediaItem.name, null, new OperationListener<Void>() {
            @Override
            public void onSuccess(Void response) { }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
