/*
 * A Runnable for the registration screen that shows the duplicate-nick alert through showAlert,
 * reading the title and message from string resources.
 */
package app.ui.handlers;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MyRegistrationActivity;

public class NickDuplicateNotifier implements Runnable {
  public final MyRegistrationActivity activity;
  public NickDuplicateNotifier(MyRegistrationActivity activity) {
    this.activity = activity;
  }
  @Override
  public void run() {
    activity.showAlert(activity.getString(R.string.nick_duplicate), activity.getString(R.string.nick_duplicate_message));
  }
}
