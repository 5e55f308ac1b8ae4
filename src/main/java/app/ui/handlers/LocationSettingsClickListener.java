/*
 * Dialog button handler that opens the system location source settings screen from the
 * registration activity; it changes neither the dialog nor the app's own location setting.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.content.Intent;

import tv.ip.my.activities.MyRegistrationActivity;

public class LocationSettingsClickListener implements DialogInterface.OnClickListener {

    public final MyRegistrationActivity activity;

    public LocationSettingsClickListener(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.activity.startActivity(callGPSSettingIntent);
    }
}
