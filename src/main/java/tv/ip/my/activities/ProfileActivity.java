/*
 * Shows the current user's avatar, nick, name, status and online state, and in edit mode saves a
 * new name and status to the server. The screen first shows the values the controller already
 * holds. It shows them again after loadProfile replies and keepProfile copies the reply's body
 * into controller.config. save sends the trimmed inputs, stores the reply the same way, and closes
 * the screen. The online switch sends the user's choice to serverApi.setStatus. When it is
 * switched on while device location is off, a dialog offers the location settings or going
 * offline.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.ui.handlers.ProfileLocationSettingsListener;
import app.ui.handlers.ProfileSettingsCancelListener;
import app.util.ActivityEvent.NotificationType;
import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/**
 * The user's profile: the avatar, the nick, and the name and status text the server holds, and
 * whether the user appears online. With EXTRA_EDIT_PROFILE the name and status can be changed and
 * saved. Turning "appear online" on while the device's location is off offers the location
 * settings, or going offline.
 */
public class ProfileActivity extends BaseActivity {

    public CompoundButton connectedSwitch;
    EditText nameInput;
    EditText statusInput;
    View saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // The extra is read only here. Without it the inputs stay disabled and the save button is
        // hidden, so the screen is read-only.
        boolean edit = getIntent().getBooleanExtra("EXTRA_EDIT_PROFILE", false);
        if (edit) {
            setTitle(R.string.edit_profile);
        }
        ((SimpleDraweeView) findViewById(R.id.profile_avatar)).setImageURI(controller.config.buildAvatarUrl(controller.getBaseId()));
        ((TextView) findViewById(R.id.profile_nick)).setText(controller.getBaseId());
        nameInput = findViewById(R.id.profile_name_input);
        statusInput = findViewById(R.id.profile_status_input);
        saveButton = findViewById(R.id.profile_save_btn);
        nameInput.setEnabled(edit);
        statusInput.setEnabled(edit);
        saveButton.setVisibility(edit ? View.VISIBLE : View.GONE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        connectedSwitch = findViewById(R.id.profile_online_switch);
        // A click, not a change: only the user's own toggles go to the server.
        connectedSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CompoundButton toggles its checked state before the click listener runs, so
                // isChecked is the state the user just chose.
                boolean online = connectedSwitch.isChecked();
                controller.config.serverApi.setStatus(online, true);
                // Only switching to online with location off shows the dialog; going offline never
                // does.
                if (online && !isDeviceLocationOn()) {
                    showLocationDialog();
                }
            }
        });
        // This shows the values already held. They are shown again once loadProfile succeeds and
        // keepProfile has replaced them.
        showProfile();
        controller.apiClient.loadProfile(new ApiCallback() {
            @Override
            public void onSuccess(Object result, NotificationType type) throws JSONException {
                keepProfile(controller, ((JSONObject) result).getJSONObject("body"));
                showProfile();
            }
        });
    }

    /** Keeps the profile of a server reply as the current user's. */
    static void keepProfile(AppController controller, JSONObject body) {
        // org.json's optString turns a JSON null into the text "null", so a null name is checked
        // first and stored as an empty string. A missing key gives "" from optString.
        controller.config.currentUser.name = body.isNull("name") ? "" : body.optString("name");
        controller.config.currentUser.status = body.optString("status");
        // A missing or non-boolean online value counts as true.
        controller.config.serverApi.online = body.optBoolean("online", true);
    }

    void showProfile() {
        nameInput.setText(controller.config.currentUser.name);
        statusInput.setText(controller.config.currentUser.status);
        // The switch follows controller.isConnected(), not the online value that keepProfile
        // stores.
        connectedSwitch.setChecked(controller.isConnected());
    }

    void save() {
        // Disabled so a second tap cannot send a second update while the first is pending. Only
        // the failure path enables it again, because success finishes the activity.
        saveButton.setEnabled(false);
        // Both fields are trimmed before sending, so leading and trailing spaces are not sent.
        controller.apiClient.updateProfile(nameInput.getText().toString().trim(), statusInput.getText().toString().trim(), new ApiCallback() {
            @Override
            public void onSuccess(Object result, NotificationType type) throws JSONException {
                keepProfile(controller, ((JSONObject) result).getJSONObject("body"));
                Toast.makeText(ProfileActivity.this, R.string.profile_saved, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailure(ApiRequest request, Object result, NotificationType type) {
                saveButton.setEnabled(true);
                // Reporting the failure is left to the controller's general response handling.
                controller.handleResponse(request, type, null);
            }
        });
    }

    boolean isDeviceLocationOn() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled counts as location on.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    void showLocationDialog() {
        // The default buttons come from the two handler classes, each given this activity.
        showLocationDialog(new ProfileLocationSettingsListener(this), new ProfileSettingsCancelListener(this));
    }

    /** Offers the location settings, or going offline. */
    void showLocationDialog(DialogInterface.OnClickListener settings, DialogInterface.OnClickListener offline) {
        // The dialog is kept in alertDialog, a field this class inherits from BaseActivity. The
        // overload lets a caller supply its own listeners for the two buttons.
        alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.profile_location_off)
                .setPositiveButton(R.string.profile_location_settings, settings)
                .setNegativeButton(R.string.profile_go_offline, offline)
                .show();
    }
}
