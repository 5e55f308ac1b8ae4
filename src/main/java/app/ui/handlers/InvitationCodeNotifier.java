/*
 * A Runnable that shows an alert saying the invitation code does not exist. Any exception thrown
 * while building or showing the alert is swallowed, so the alert simply does not appear.
 */
package app.ui.handlers;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MyRegistrationActivity;

public class InvitationCodeNotifier implements Runnable {
  public final MyRegistrationActivity activity;
  public InvitationCodeNotifier(MyRegistrationActivity activity) {
    this.activity = activity;
  }
  @Override
  public void run() {
    try {
      activity.showAlert(activity.getString(R.string.invitation_code_not_exist_title), activity.getString(R.string.invitation_code_not_exist_message));
    } catch (Exception ignored) {}
  }
}
