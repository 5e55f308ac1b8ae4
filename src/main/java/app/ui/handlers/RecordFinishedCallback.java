/*
 * Handles the outcome of saving a cloud recording. On success it replaces the video activity's
 * dialog with one that offers to add the recording. On error it shows the error message in a short
 * toast and closes any open dialog.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyVideoActivity;

public class RecordFinishedCallback implements OperationListener {

    public final MyVideoActivity activity;
    public final String audioFileUrl;

    public RecordFinishedCallback(MyVideoActivity activity, String audioFileUrl) {
        this.activity = activity;
        this.audioFileUrl = audioFileUrl;
    }

    @Override
    public void onSuccess(Object o) {
        // The previous dialog is dismissed before activity.dialog is overwritten, so no earlier
        // dialog is left showing.
        activity.dismissDialog();
        // Dialog text is literal, not string resources; the positive button passes audioFileUrl to
        // VideoAddRecordingListener.
        activity.dialog = new AlertDialog.Builder(activity).setTitle("Gravação finalizada").setMessage("Deseja adicionar a gravação à sua playlist?").setPositiveButton("Adicionar", new VideoAddRecordingListener(activity, audioFileUrl)).setNegativeButton("Cancelar", new DialogCancelListener(activity)).create();
        // If the activity is finishing, the new dialog is built and stored but never shown.
        if (!activity.isFinishing()) {
            activity.dialog.show();
        }
    }

    @Override
    public void onError(ApiError error) {
        Toast.makeText(this.activity, error.message, Toast.LENGTH_SHORT).show();
        this.activity.dismissDialog();
    }
}
