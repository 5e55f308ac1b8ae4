/*
 * Runs the call screen: the users and the audio-or-video title come from intent extras, and the
 * buttons act through the controller. Each refresh of the audio route is posted to a main-thread
 * handler. Refreshes are posted on resume, on each headset-connection or SCO-audio broadcast, on a
 * route tap and on each call-state change. The receiver is registered in onResume and unregistered
 * in onPause, so the two must stay paired. When the controller's call user list is empty,
 * showState schedules the hide, and onDestroy removes both pending runnables.
 */
package tv.ip.my.activities;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.handlers.CallBluetoothUpdateRunnable;
import app.ui.handlers.CallHideRunnable;
import platform.client.common.activities.BaseActivity;
import platform.client.common.control.ConnectionListener;
import tv.ip.aulaam.R;

/**
 * The call screen (AppController.startCall, answerCall): the users and the call's state, mute and
 * the loudspeaker through the engine, the Bluetooth headset (CallBluetoothUpdateRunnable on each
 * audio-route change), hang-up. It goes a moment after the call ends (CallHideRunnable).
 */
public class CallActivity extends BaseActivity {

    /** The call screen's request code. */
    public static final int REQUEST_ID = 18;
    /** How long the ended call stays on screen. */
    static final long HIDE_DELAY_MS = 1500;

    public View btButton;
    public View btIcon;
    public View speakerButton;
    public View muteButton;
    public TextView statusText;
    View audioOptions;
    /**
     * Bound to the main looper, so the posted runnables run on the UI thread; they are the same
     * final instances, which lets onDestroy remove them with removeCallbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable btUpdateRunnable = new CallBluetoothUpdateRunnable(this);
    public final Runnable hideRunnable = new CallHideRunnable(this);
    final BroadcastReceiver routeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver only posts the shared refresh runnable and reads nothing from the
            // broadcast.
            handler.post(btUpdateRunnable);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        // Without EXTRA_AUDIO_ONLY the default false gives the video-call title.
        setTitle(getIntent().getBooleanExtra("EXTRA_AUDIO_ONLY", false) ? R.string.audio_call : R.string.video_call);
        ((TextView) findViewById(R.id.call_users)).setText(TextUtils.join(", ", getIntent().getStringArrayListExtra("EXTRA_USERS")));
        statusText = findViewById(R.id.call_status);
        audioOptions = findViewById(R.id.call_audio_options);
        btButton = findViewById(R.id.call_bluetooth);
        btIcon = findViewById(R.id.call_bluetooth_icon);
        speakerButton = findViewById(R.id.call_speaker);
        muteButton = findViewById(R.id.call_mute);
        // the headset's icon (shown while one is connected) and the Bluetooth button (shown while it has the audio) switch the route
        View.OnClickListener route = v -> {
            // Asks for the opposite of the current Bluetooth connection state, then posts a
            // refresh to redraw the route views.
            controller.audioConfig.setBluetooth(!controller.audioConfig.isBluetoothConnected());
            handler.post(btUpdateRunnable);
        };
        btButton.setOnClickListener(route);
        btIcon.setOnClickListener(route);
        // The button's selected state is set from what setSpeaker returns, not from what was
        // asked.
        speakerButton.setOnClickListener(v -> speakerButton.setSelected(controller.setSpeaker(!speakerButton.isSelected())));
        muteButton.setOnClickListener(v -> {
            if (controller.micMuted) {
                controller.unmuteAudio();
            } else {
                controller.muteAudio();
            }
            // The button shows the controller's micMuted after the call, not a locally flipped
            // flag.
            muteButton.setSelected(controller.micMuted);
        });
        // Hang-up only ends the call; the screen closes later, when the call change reaches
        // showState and it schedules the hide.
        findViewById(R.id.call_hang_up).setOnClickListener(v -> controller.endCall());
        // If the call user list is already empty at creation, the hide is scheduled straight away.
        showState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // Registered on every resume and removed in onPause; registering twice without the
        // unregister, or unregistering when not registered, would throw.
        registerReceiver(routeReceiver, filter);
        // The route may have changed while the screen was paused, so it is read again on each
        // resume.
        handler.post(btUpdateRunnable);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(routeReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes pending refreshes and the pending hide, so neither runs on a destroyed screen.
        handler.removeCallbacks(btUpdateRunnable);
        handler.removeCallbacks(hideRunnable);
        super.onDestroy();
    }

    @Override
    public ConnectionListener createConnectionListener() {
        return new ConnectionListener(this) {
            @Override
            public void onCallingChanged(boolean calling) {
                // Every call change updates the status text and re-reads the audio route.
                showState();
                handler.post(btUpdateRunnable);
            }
        };
    }

    /** Ringing, in the call, or ended (then the screen goes after HIDE_DELAY_MS). */
    void showState() {
        // The call counts as ended once callUsers is empty; otherwise isActiveSession picks active
        // over ringing.
        boolean ended = controller.callUsers.isEmpty();
        statusText.setText(ended ? R.string.call_ended : controller.isActiveSession() ? R.string.call_active : R.string.call_ringing);
        if (ended) {
            // The ended state stays visible for HIDE_DELAY_MS, 1500 ms, before the hide runs.
            handler.postDelayed(hideRunnable, HIDE_DELAY_MS);
        }
    }

    public void dismissCall() {
        finish();
    }

    public void showAudioOptions() {
        audioOptions.setVisibility(View.VISIBLE);
    }

    public void hideAudioOptions() {
        audioOptions.setVisibility(View.GONE);
    }

    /**
     * The view is cast from Object, so passing anything that is not a View throws
     * ClassCastException.
     */
    public static void setViewVisible(CallActivity activity, Object view, boolean visible) {
        ((View) view).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The headset's icon: connected or not. */
    public static void setBluetoothIcon(CallActivity activity, View icon, boolean connected, int connectedIcon, int disconnectedIcon) {
        ((ImageView) icon).setImageResource(connected ? connectedIcon : disconnectedIcon);
    }
}
