package tv.ip.my.activities;

import android.os.Bundle;
import android.widget.CompoundButton;

import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/** Privacy settings: whether others may see the user's location (the setting the registration asks for). */
public class MyPrivacySettingsActivity extends BaseActivity {

    public CompoundButton locationSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_settings);
        setTitle(R.string.privacy_settings);
        locationSwitch = findViewById(R.id.privacy_location_switch);
        locationSwitch.setChecked(controller.config.locationHelper.enabled);
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                controller.config.locationHelper.setLocationEnabled(checked, true);
            }
        });
    }
}
