/*
 * A Runnable that shows an error dialog whose title and message both come from string resources.
 * Because it is a Runnable, the alert can be posted to the UI thread from other code.
 */
package app.ui.handlers;

import tv.ip.aulaam.R;
import tv.ip.my.activities.CustomRegistrationActivity;

/**
 * Invalid-nick alert for the custom registration screen, shown through showErrorDialog.
 */
public class CustomInvalidNickNotifier implements Runnable {
  public final CustomRegistrationActivity activity;
  public CustomInvalidNickNotifier(CustomRegistrationActivity activity) {
    this.activity = activity;
  }
  @Override
  public void run() {
    // The strings are looked up when the alert runs, not when the notifier is built.
    activity.showErrorDialog(activity.getString(R.string.invalid_nick), activity.getString(R.string.invalid_nick_message));
  }
}
