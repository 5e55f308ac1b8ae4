/*
 * Runnable that shows CustomRegistrationActivity's error dialog with an empty title and the
 * generic unknow_error_102 string, so a registration failure can be reported by posting it.
 */
package app.ui.handlers;

import tv.ip.aulaam.R;
import tv.ip.my.activities.CustomRegistrationActivity;

public class CustomRegistrationErrorRunnable implements Runnable {

    private final CustomRegistrationActivity activity;

    public CustomRegistrationErrorRunnable(CustomRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showErrorDialog("", activity.getString(R.string.unknow_error_102));
    }
}
