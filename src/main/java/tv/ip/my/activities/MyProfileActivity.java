package tv.ip.my.activities;

import android.os.Bundle;
import android.widget.CompoundButton;

import app.ui.handlers.LocationSettingsListener;
import app.ui.handlers.ProfileDialogClickListener;

/** The user's own profile, opened from the drawer's header: ProfileActivity's, to read, with the "appear online" box. */
public class MyProfileActivity extends ProfileActivity {

    public CompoundButton appearOnlineBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appearOnlineBox = connectedSwitch;
    }

    @Override
    void showLocationDialog() {
        showLocationDialog(new LocationSettingsListener(this), new ProfileDialogClickListener(this));
    }
}
