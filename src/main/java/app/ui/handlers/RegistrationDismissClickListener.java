/*
 * Closes any open dialog, then calls startRegistration(false). RegistrationShowClickListener
 * differs only in passing true.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyRegistrationActivity;

public class RegistrationDismissClickListener implements View.OnClickListener {
    public final MyRegistrationActivity activity;

    public void onClick(View view) {
        if (null != activity.dialog) activity.dialog.dismiss();
        activity.startRegistration(false);
    }

    public RegistrationDismissClickListener(MyRegistrationActivity activity) {
        this.activity = activity;
    }
}
