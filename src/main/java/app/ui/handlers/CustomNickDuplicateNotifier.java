package app.ui.handlers;

import tv.ip.aulaam.R;
import tv.ip.my.activities.CustomRegistrationActivity;

/**
 * Duplicate-nick alert for the custom registration screen, shown through its showErrorDialog.
 */
public class CustomNickDuplicateNotifier implements Runnable {
  public final CustomRegistrationActivity activity;
  public CustomNickDuplicateNotifier(CustomRegistrationActivity activity) {
    this.activity = activity;
  }
  @Override
  public void run() {
    activity.showErrorDialog(activity.getString(R.string.nick_duplicate), activity.getString(R.string.nick_duplicate_message));
  }
}
