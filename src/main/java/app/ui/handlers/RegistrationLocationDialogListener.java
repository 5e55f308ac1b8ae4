/*
 * Dialog button handler that turns location off through the location helper, then sets the
 * registration location switch from the helper's enabled flag, so the switch reflects what the
 * helper holds rather than assuming it is off.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyRegistrationActivity;

public class RegistrationLocationDialogListener implements DialogInterface.OnClickListener {
    public final MyRegistrationActivity activity;

    public RegistrationLocationDialogListener(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.controller.config.locationHelper.setLocationEnabled(false, true);
        this.activity.locationSwitch.setChecked(this.activity.controller.config.locationHelper.enabled);
    }
}
