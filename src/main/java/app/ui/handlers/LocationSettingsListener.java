/*
 * Dialog button handler that opens the system location-source settings screen from the held
 * MyProfileActivity, whatever button index is passed.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.content.Intent;

import tv.ip.my.activities.MyProfileActivity;

public class LocationSettingsListener implements DialogInterface.OnClickListener {
    /**
     * Redireciona o usuário para as configurações de fontes de localização do sistema.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The action string is the value of Settings.ACTION_LOCATION_SOURCE_SETTINGS.
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        activity.startActivity(intent);
    }

    public final MyProfileActivity activity;

    public LocationSettingsListener(MyProfileActivity activity) {
        this.activity = activity;
    }
}
