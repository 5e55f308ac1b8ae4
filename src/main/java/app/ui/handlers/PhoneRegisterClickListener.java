/*
 * Closes any open registration dialog, then switches the registration screen to phone-number
 * registration mode.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyRegistrationActivity;

public class PhoneRegisterClickListener implements View.OnClickListener {
    public final MyRegistrationActivity activity;

    public void onClick(View view) {
        // A null dialog is skipped, so the mode still changes when no dialog is up.
        if (null != activity.dialog) activity.dialog.dismiss();
        activity.setMode(MyRegistrationActivity.RegistrationMode.PHONE_REGISTER);
    }

    public PhoneRegisterClickListener(MyRegistrationActivity activity) {
        this.activity = activity;
    }
}
