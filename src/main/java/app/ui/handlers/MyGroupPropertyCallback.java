/*
 * Callback for a group property update whose follow-up depends on the notification type. A member
 * property change re-requests the group members and keeps the progress shown, with a 60000 ms
 * limit, until MyGroupMembersCallback ends it. A group removal stores a local chat notice saying
 * the user removed the group, sets it as the group's last message and closes the screen. Failures
 * go to the activity's error handler, and then progress is hidden.
 */
package app.ui.handlers;

import android.util.Log;

import java.util.Locale;

import app.util.dialogs.DialogType;
import app.util.ActivityEvent.NotificationType;
import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.chat.ChatMessage;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyGroupProfileActivity;

public class MyGroupPropertyCallback extends ApiCallback {
  public final MyGroupProfileActivity activity;
  public MyGroupPropertyCallback(MyGroupProfileActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onSuccess(Object result, NotificationType type) {
    Log.d("MyGroupProfileActivity", "updateGroup: onSuccess: " + result.toString());
    if (type == NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY) {
      String localChannelName = activity.appController.localChannelName();
      ApiCallback callback = new MyGroupMembersCallback(activity);
      activity.appController.apiClient.requestGroupMembers(activity.groupId, localChannelName, callback);
      activity.showProgress(DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
      return; // MyGroupMembersCallback hides the progress when the members arrive
    } else if (type == NotificationType.NOTIFICATION_REMOVE_GROUP) {
      // The notice text is three localized words joined with single spaces.
      String notice = String.format(Locale.getDefault(), "%s %s %s", activity.getString(R.string.you), activity.getString(R.string.removed), activity.getString(R.string.the_group));
      ChatMessage message = new ChatMessage();
      message.timestamp = AppController.instance.getTimeSinceSync();
      message.status = 1;
      message.text = notice;
      message.type = 9;
      message.local = true;
      message.chatId = activity.group.id;
      message.sender = activity.appController.localChannelName();
      message.timestamp = AppController.instance.getTimeSinceSync();
      // prepare runs before serialize, and the store call and the last-message call each get their
      // own serialize result.
      message.prepare();
      activity.appController.storeMessage(message.serialize());
      activity.appController.setLastMessage(activity.group.id, message.serialize());
      // finish does not return from the method, so hideProgress below still runs for this branch.
      activity.finish();
    }
    // Every other success path, including other notification types, ends by hiding progress.
    activity.hideProgress();
  }
  @Override
  public void onFailure(ApiRequest request, Object error, NotificationType type) {
    activity.handleError(error);
    activity.hideProgress();
  }
}
