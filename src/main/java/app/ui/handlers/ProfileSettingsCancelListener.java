/*
 * Dialog button handler that calls the server API's setStatus(false, true). It then resets the
 * connected switch to the connection state the controller reports.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.ProfileActivity;

public class ProfileSettingsCancelListener implements DialogInterface.OnClickListener {
    public final ProfileActivity activity;

    public ProfileSettingsCancelListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.controller.config.serverApi.setStatus(false, true);
        boolean isChecked = activity.controller.isConnected();
        activity.connectedSwitch.setChecked(isChecked);
    }

}
