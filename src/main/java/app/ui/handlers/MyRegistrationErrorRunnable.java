/*
 * Runnable that shows MyRegistrationActivity's error dialog with an empty title and the generic
 * unknow_error_102 message, so a registration failure can be reported by posting it.
 */
package app.ui.handlers;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MyRegistrationActivity;

public class MyRegistrationErrorRunnable implements Runnable {

    private final MyRegistrationActivity activity;

    public MyRegistrationErrorRunnable(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showErrorDialog("", activity.getString(R.string.unknow_error_102));
    }
}
