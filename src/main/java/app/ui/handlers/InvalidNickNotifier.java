/*
 * A Runnable that shows the registration screen's invalid-nick alert through showAlert, reading
 * the title and message from string resources when it runs.
 */
package app.ui.handlers;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MyRegistrationActivity;

public class InvalidNickNotifier implements Runnable {
  public final MyRegistrationActivity activity;
  public InvalidNickNotifier(MyRegistrationActivity activity) {
    this.activity = activity;
  }
  @Override
  public void run() {
    activity.showAlert(activity.getString(R.string.invalid_nick), activity.getString(R.string.invalid_nick_message));
  }
}
