package tv.ip.my.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.controller.ApiClient;
import app.controller.AppController;
import app.ui.handlers.InvalidNickNotifier;
import app.ui.handlers.InvitationCodeNotifier;
import app.ui.handlers.LocationSettingsClickListener;
import app.ui.handlers.MyRegistrationErrorRunnable;
import app.ui.handlers.NickDuplicateNotifier;
import app.ui.handlers.PhoneRegisterClickListener;
import app.ui.handlers.RegistrationCallback;
import app.ui.handlers.SelectedItemsCallback;
import app.ui.handlers.RegistrationDismissClickListener;
import app.ui.handlers.RegistrationDismissDialogListener;
import app.ui.handlers.RegistrationLocationDialogListener;
import app.ui.handlers.RegistrationShowClickListener;
import shared.util.text.format.StringUtils;
import tv.ip.aulaam.R;

/**
 * Completes the logged-in account's profile (AppController.launchRegistration opens it while the
 * server says the profile is incomplete): it loads the items the user chose (SelectedItemsCallback,
 * which also tells an incomplete profile) and registers a nick, with the login screen's suffix, and
 * a display name. Before the request goes, a dialog asks whether others may see the user's
 * location, or offers to add a phone number (PHONE_REGISTER: the phone and its country, picked in
 * MyCountryListActivity, are kept in the session when the registration went through). Turning the
 * location switch on while the device's location is off offers the location settings. Field errors
 * of the reply come as alerts.
 */
public class MyRegistrationActivity extends AppCompatActivity {

    public enum RegistrationMode {
        PHONE_REGISTER
    }

    static final int REQUEST_COUNTRY = 1;

    public AppController controller;
    /** The dialog before the request. */
    public Dialog dialog;
    public CompoundButton locationSwitch;
    public RegistrationMode mode;
    public AlertDialog alert;
    /** The items the server lists as chosen by the user (loadSelectedItems). */
    public final List<String> selectedItems = new ArrayList<>();

    EditText nickInput;
    EditText nameInput;
    EditText phoneInput;
    TextView countryButton;
    String countryCode;
    View progress;
    View submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_registration);
        controller = AppController.instance;

        nickInput = findViewById(R.id.registration_nick_input);
        nameInput = findViewById(R.id.registration_name_input);
        phoneInput = findViewById(R.id.registration_phone_input);
        countryButton = findViewById(R.id.registration_country_btn);
        progress = findViewById(R.id.registration_progress);
        submitButton = findViewById(R.id.registration_submit_btn);
        locationSwitch = findViewById(R.id.registration_location_switch);

        locationSwitch.setChecked(controller.config.locationHelper.enabled);
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                controller.config.locationHelper.setLocationEnabled(checked, true);
                if (checked && !isDeviceLocationOn()) {
                    new AlertDialog.Builder(MyRegistrationActivity.this)
                            .setMessage(R.string.registration_location_off)
                            .setPositiveButton(R.string.registration_location_settings, new LocationSettingsClickListener(MyRegistrationActivity.this))
                            .setNegativeButton(R.string.registration_location_dont_use, new RegistrationLocationDialogListener(MyRegistrationActivity.this))
                            .setNeutralButton(R.string.cancel, new RegistrationDismissDialogListener(MyRegistrationActivity.this))
                            .show();
                }
            }
        });

        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MyRegistrationActivity.this, MyCountryListActivity.class), REQUEST_COUNTRY);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!controller.isValidName(StringUtils.getText(nickInput))) {
                    showAlert(getString(R.string.invalid_nick), getString(R.string.invalid_nick_message));
                    return;
                }
                if (!controller.isLongEnough(StringUtils.getText(nameInput))) {
                    showAlert(getString(R.string.invalid_name), getString(R.string.invalid_name_message));
                    return;
                }
                showConfirmDialog();
            }
        });

        progress.setVisibility(View.VISIBLE);
        controller.client().loadSelectedItems(new SelectedItemsCallback(this));
    }

    /** The nick typed, with the suffix that the login screen adds (nick_third_part_suffix). */
    String fullNick() {
        return StringUtils.getText(nickInput).concat(getString(R.string.nick_third_part_suffix));
    }

    boolean isDeviceLocationOn() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    void showConfirmDialog() {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_my_registration);
        dialog.findViewById(R.id.registration_show_location_btn).setOnClickListener(new RegistrationShowClickListener(this));
        dialog.findViewById(R.id.registration_hide_location_btn).setOnClickListener(new RegistrationDismissClickListener(this));
        final View phone = dialog.findViewById(R.id.registration_phone_btn);
        phone.setOnClickListener(new PhoneRegisterClickListener(this));
        phone.setVisibility(mode == RegistrationMode.PHONE_REGISTER ? View.GONE : View.VISIBLE);
        dialog.show();
    }

    /** Shows the phone number and its country in the form. */
    public void setMode(RegistrationMode mode) {
        this.mode = mode;
        findViewById(R.id.registration_phone_row).setVisibility(mode == RegistrationMode.PHONE_REGISTER ? View.VISIBLE : View.GONE);
        phoneInput.requestFocus();
    }

    /** Sends the registration; others may see the user's location when showLocation is true. */
    public void startRegistration(boolean showLocation) {
        controller.config.locationHelper.setLocationEnabled(showLocation, true);
        locationSwitch.setChecked(showLocation);
        progress.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);
        final ApiClient client = controller.client();
        client.registerUser(fullNick(), StringUtils.getText(nameInput), null, client.password,
                client.deviceToken, new RegistrationCallback(this));
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
        submitButton.setEnabled(true);
    }

    /** The registration went through: the session takes the nick (and the phone), and the screen closes. */
    public void finishRegistration() {
        final ApiClient client = controller.client();
        client.setNickname(fullNick(), true);
        if (mode == RegistrationMode.PHONE_REGISTER) {
            client.setPhone(StringUtils.getText(phoneInput), true);
            client.setCountry(countryCode, true);
        }
        setResult(RESULT_OK);
        finish();
    }

    /** One alert per {field, cause} the server refused, as the login screen's handleServerErrors does. */
    public void showFieldErrors(JSONArray errors) {
        try {
            for (int i = 0; i < errors.length(); i++) {
                final JSONObject error = errors.getJSONObject(i);
                final String field = error.optString("field");
                final String cause = error.optString("cause");
                if (field.equals("nick") && cause.equals("duplicate")) {
                    runOnUiThread(new NickDuplicateNotifier(this));
                } else if (field.equals("nick") && cause.equals("invalid")) {
                    runOnUiThread(new InvalidNickNotifier(this));
                } else if (field.equals("token") && cause.equals("expired")) {
                    runOnUiThread(new InvitationCodeNotifier(this));
                } else {
                    runOnUiThread(new MyRegistrationErrorRunnable(this));
                }
            }
        } catch (JSONException e) {
            runOnUiThread(new MyRegistrationErrorRunnable(this));
        }
    }

    public void showAlert(String title, String message) {
        if (isFinishing()) return;
        if (alert != null) {
            alert.dismiss();
        }
        alert = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("OK", null).show();
    }

    /** An alert; an empty title shows none. */
    public void showErrorDialog(String title, String message) {
        showAlert(title == null || title.isEmpty() ? null : title, message);
    }

    public void loadSelectedItems(JSONArray items) {
        selectedItems.clear();
        for (int i = 0; i < items.length(); i++) {
            selectedItems.add(items.optString(i));
        }
    }

    public void onRequestFinished() {
        hideProgress();
    }

    /** Asks the user to complete the profile. */
    public void showCompleteProfile() {
        findViewById(R.id.registration_complete_profile_txt).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COUNTRY && resultCode == RESULT_OK && data != null) {
            countryCode = data.getStringExtra(MyCountryListActivity.EXTRA_COUNTRY_CODE);
            countryButton.setText(data.getStringExtra(MyCountryListActivity.EXTRA_COUNTRY_NAME));
        }
    }
}
