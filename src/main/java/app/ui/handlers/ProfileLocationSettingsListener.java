/*
 * Dialog button handler that opens the system location source settings screen from the profile
 * activity, whichever button it is attached to.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.content.Intent;

import tv.ip.my.activities.ProfileActivity;

public class ProfileLocationSettingsListener implements DialogInterface.OnClickListener {

    public final ProfileActivity activity;

    public ProfileLocationSettingsListener(ProfileActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }
}
