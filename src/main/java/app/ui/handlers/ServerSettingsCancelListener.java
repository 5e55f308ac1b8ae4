package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyMainActivity;

/**
 * A {@code ServerSettingsCancelListener} is a {@link DialogInterface.OnClickListener} that cancels a dialog
 * when its {@code onClick} method is called.
 *
 */
public class ServerSettingsCancelListener implements DialogInterface.OnClickListener {

    /**
     * The host is not stored. Only the dialog passed to onClick is used.
     */
    public ServerSettingsCancelListener(MyMainActivity host) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // cancel() rather than dismiss(), so the dialog's cancel listener also runs.
        dialog.cancel();
    }
}
