/*
 * Runnable that shows CustomRegistrationActivity's error dialog with the invitation-code-not-found
 * title and message.
 */
package app.ui.handlers;

import tv.ip.aulaam.R;
import tv.ip.my.activities.CustomRegistrationActivity;

public class InvitationNotFoundRunnable implements Runnable {

    private final CustomRegistrationActivity activity;

    public InvitationNotFoundRunnable(CustomRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Any exception raised while fetching the strings or showing the dialog is discarded, so a
        // failure here never reaches the code that ran this.
        try {
            activity.showErrorDialog(activity.getString(R.string.invitation_code_not_exist_title), activity.getString(R.string.invitation_code_not_exist_message));
        } catch (Exception ignored) {
        }
    }
}
