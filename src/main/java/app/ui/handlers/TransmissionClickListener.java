/*
 * Handles the ClassesActivity transmission button. When it is already transmitting, it resets the
 * tx mode and asks the controller to stop. Otherwise it either starts at once or builds one of
 * three dialogs, whose button listeners each get the activity. All three dialogs share a single
 * show call at the end. State passes through the activity's transmitting, txRequested and dialog
 * fields.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import app.controller.AppController;
import tv.ip.aulaam.R;
import tv.ip.my.activities.ClassesActivity;
import tv.ip.my.activities.MyVideoActivity;

public class TransmissionClickListener implements View.OnClickListener {
    /**
     * Lida com o clique no botão de transmissão de vídeo/mídia.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder;

        if (activity.transmitting) {
            activity.setTxMode(MyVideoActivity.TxMode.NONE);
            activity.txRequested = false;
            
            AppController ctrl = activity.controller;
            String myJid = ctrl.localChannelName();
            // The stop request uses the local channel name with false, plus whether a call is
            // active on that same channel.
            ctrl.requestTransmission(myJid, false, ctrl.isCallActive(ctrl.localChannelName()));
        } else {
            AppController ctrl = activity.controller;
            
            // This branch runs when transmission is allowed and no item is flagged; any other case
            // goes to the collaboration request path.
            if (ctrl.canTransmit() && !ctrl.hasFlaggedItem()) {
                activity.dismissDialog();
                
                // The duration must exceed 1000 to get the dialog with the formatted time and
                // Start/Cancel buttons. Example: 1001 shows that dialog, while 1000 or 0 shows the
                // empty-count dialog with a single "Entendi" button.
                if (ctrl.txCounter.getDuration(ctrl.userJid) > 1000) {
                    builder = new AlertDialog.Builder(activity);
                    
                    View dialogView = View.inflate(activity, R.layout.dialog_tx_count_view, null);
                    TextView timeTxt = dialogView.findViewById(R.id.time_txt);
                    timeTxt.setText(AppController.formatDuration(ctrl.txCounter.getDuration(ctrl.userJid), false));
                    
                    activity.dialog = builder.setView(dialogView)
                            .setPositiveButton("Iniciar", new ClassesConfirmListener(activity))
                            .setNegativeButton(R.string.cancel, new ClassesCancelDialogListener(activity))
                            .create();
                    
                    // The check comes after create and before show. Returning leaves
                    // activity.dialog assigned but never shown, so no window is opened over a
                    // finishing activity.
                    if (activity.isFinishing()) {
                        return;
                    }
                } else {
                    activity.dialog = new AlertDialog.Builder(activity)
                            .setView(View.inflate(activity, R.layout.dialog_empty_tx_count_view, null))
                            .setPositiveButton("Entendi", new ClassesDismissListener(activity))
                            .create();
                    
                    if (activity.isFinishing()) {
                        return;
                    }
                }
            } else {
                SharedPreferences prefs = activity.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                // The same key is passed to createHideCheckbox below, so this preference decides
                // whether the request dialog is skipped.
                boolean shouldHide = prefs.getBoolean("hide_request_mediatx_dialog", false);
                
                // When transmission is already granted or the dialog is set to hidden,
                // transmission starts at once and no dialog is built or replaced.
                if (activity.controller.txGranted || shouldHide) {
                    activity.startTransmission();
                    return;
                }
                
                // The previous dialog is dismissed before activity.dialog is overwritten, so the
                // old reference is not lost while still showing.
                activity.dismissDialog();
                builder = new AlertDialog.Builder(activity);
                activity.dialog = builder.setTitle(R.string.request_colaboration_dialog_title)
                        .setMessage(R.string.request_colaboration_dialog_message)
                        .setView(activity.createHideCheckbox("hide_request_mediatx_dialog"))
                        .setPositiveButton(R.string.request_colaboration_dialog_confirm_btn, new ClassesGoListener(activity))
                        .setNegativeButton(R.string.cancel, new ClassesAbortListener(activity))
                        .create();
                
                if (activity.isFinishing()) {
                    return;
                }
            }
            // This is the one show call for all three built dialogs. It is reached only when the
            // activity is not finishing.
            activity.dialog.show();
        }
    }

    public final ClassesActivity activity;

    public TransmissionClickListener(ClassesActivity activity) {
        this.activity = activity;
    }
}
