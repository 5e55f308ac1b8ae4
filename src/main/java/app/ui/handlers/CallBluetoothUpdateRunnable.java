/*
 * Keeps the call screen's Bluetooth, speaker and audio-options controls in step with the
 * controller's audioConfig state each time it runs, reading and writing fields of the CallActivity
 * it holds. The checks run in a fixed order, so btButton is set twice: first directly from the
 * session and availability state, then through CallActivity.setViewVisible from the Bluetooth
 * connection state.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.aulaam.R;
import tv.ip.my.activities.CallActivity;

/**
 * Atualiza a visibilidade e os ícones dos controles de áudio da chamada.
 */
public class CallBluetoothUpdateRunnable implements Runnable {
    @Override
    public void run() {
        // Both Bluetooth views are shown only when a session is active and audioConfig reports
        // availability; otherwise GONE also removes them from layout.
        if (this.activity.controller.isActiveSession() && this.activity.controller.audioConfig.isAvailable()) {
            this.activity.btButton.setVisibility(View.VISIBLE);
            this.activity.btIcon.setVisibility(View.VISIBLE);
        } else {
            this.activity.btButton.setVisibility(View.GONE);
            this.activity.btIcon.setVisibility(View.GONE);
        }
        if (this.activity.controller.audioConfig.isBluetoothConnected()) {
            CallActivity.setViewVisible(this.activity, this.activity.btButton, true);
            // The two drawables are passed every time, and only the boolean differs, so the helper
            // picks the connected or disconnected icon.
            CallActivity.setBluetoothIcon(this.activity, this.activity.btIcon, true, R.drawable.ic_bluetooth_audio_36dp, R.drawable.ic_bluetooth_disabled_36dp);
        } else {
            CallActivity.setViewVisible(this.activity, this.activity.btButton, false);
            CallActivity.setBluetoothIcon(this.activity, this.activity.btIcon, false, R.drawable.ic_bluetooth_audio_36dp, R.drawable.ic_bluetooth_disabled_36dp);
        }
        if (this.activity.controller.audioConfig.isActive()) {
            CallActivity.setViewVisible(this.activity, this.activity.speakerButton, true);
        } else {
            CallActivity.setViewVisible(this.activity, this.activity.speakerButton, false);
        }
        // The options panel stays shown if either the active state or a Bluetooth connection
        // holds; the return keeps hideAudioOptions from running after it.
        if (this.activity.controller.audioConfig.isActive() || this.activity.controller.audioConfig.isBluetoothConnected()) {
            this.activity.showAudioOptions();
            return;
        }
        this.activity.hideAudioOptions();
    }

    public final CallActivity activity;

    public CallBluetoothUpdateRunnable(CallActivity callActivity) {
        this.activity = callActivity;
    }
}
