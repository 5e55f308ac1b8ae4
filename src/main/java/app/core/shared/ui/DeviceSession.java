package app.core.shared.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import app.util.dialogs.DialogType;
import tv.ip.aulaam.R;

/**
 * A request the screen waits for: a progress dialog that stays up until the screen dismisses it
 * (the reply came) or the time runs out. When the time runs out, or the user cancels the dialog,
 * the callback is told (failed is true for the time-out).
 */
public class DeviceSession {

    /** Told when the wait ends without a reply. */
    public interface Callback {
        void onSessionError(DeviceSession session, boolean failed);
    }

    final ProgressDialog dialog;
    final Callback callback;
    final int timeoutMs;
    final Handler handler = new Handler(Looper.getMainLooper());

    final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dialog.dismiss();
            callback.onSessionError(DeviceSession.this, true);
        }
    };

    DeviceSession(Context context, Callback callback, DialogType type, int timeoutMs) {
        this.callback = callback;
        this.timeoutMs = timeoutMs;
        dialog = new ProgressDialog(context);
        switch (type) {
            case DIALOG_TYPE_MAS_REQUEST:
                dialog.setMessage(context.getString(R.string.dialog_mas_request));
                break;
        }
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                handler.removeCallbacks(timeout);
                DeviceSession.this.callback.onSessionError(DeviceSession.this, false);
            }
        });
    }

    /** A wait of at most timeoutMs; show() starts it. */
    public static DeviceSession create(Context context, Callback callback, DialogType type, int timeoutMs) {
        return new DeviceSession(context, callback, type, timeoutMs);
    }

    /** Shows the dialog over the activity and starts the clock. */
    public static void show(DeviceSession session, Activity activity) {
        if (!activity.isFinishing()) {
            session.dialog.show();
        }
        session.handler.postDelayed(session.timeout, session.timeoutMs);
    }

    /** The reply came: the dialog goes and the clock stops. */
    public void dismiss() {
        handler.removeCallbacks(timeout);
        dialog.dismiss();
    }
}
