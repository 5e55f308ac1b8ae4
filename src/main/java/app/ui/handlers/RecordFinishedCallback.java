package app.ui.handlers;

import android.app.AlertDialog;
import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyVideoActivity;

public class RecordFinishedCallback implements OperationListener {

    public final MyVideoActivity activity;
    /**
     * RecordStopCallback passes the recorded audio file URL here.
     */
    public final String roomId;

    public RecordFinishedCallback(MyVideoActivity activity, String roomId) {
        this.activity = activity;
        this.roomId = roomId;
    }

    @Override
    public void onSuccess(Object o) {
        String str = this.roomId;
        MyVideoActivity videoActivity = this.activity;
        // The previous dialog is dismissed before activity.dialog is replaced.
        videoActivity.dismissDialog();
        // Dialog text is literal, not string resources; the positive button passes roomId to
        // VideoAddRecordingListener.
        videoActivity.dialog = new AlertDialog.Builder(videoActivity).setTitle("Gravação finalizada").setMessage("Deseja adicionar a gravação à sua playlist?").setPositiveButton("Adicionar", new VideoAddRecordingListener(videoActivity, str)).setNegativeButton("Cancelar", new DialogCancelListener(videoActivity)).create();
        // Skipped while the activity is finishing, where showing a dialog can fail.
        if (!videoActivity.isFinishing()) {
            videoActivity.dialog.show();
        }
    }

    @Override
    public void onError(ApiError error) {
        Toast.makeText(this.activity, error.message, Toast.LENGTH_SHORT).show();
        // On error, only the toast appears and any open dialog is closed.
        this.activity.dismissDialog();
    }
}
