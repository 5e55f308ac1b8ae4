/*
 * Closes any open dialog, then calls startRegistration(true). RegistrationDismissClickListener
 * differs only in passing false.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyRegistrationActivity;

public class RegistrationShowClickListener implements View.OnClickListener {
    public final MyRegistrationActivity activity;

    public void onClick(View view) {
        if (null != activity.dialog) activity.dialog.dismiss();
        activity.startRegistration(true);
    }

    public RegistrationShowClickListener(MyRegistrationActivity activity) {
        this.activity = activity;
    }
}
