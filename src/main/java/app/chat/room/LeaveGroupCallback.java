/*
 * Handles the reply to a leave-group request for one group id. Success refetches the group, then
 * builds a local notice from three localized strings, stores it and dispatches its event through
 * the controller. Failure only refetches the group.
 */
package app.chat.room;

import android.util.Log;

import java.util.Locale;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.chat.ChatMessage;
import app.util.ActivityEvent;
import app.util.ActivityEvent.NotificationType;
import shared.util.text.format.StringUtils;

import tv.ip.aulaam.R;

public class LeaveGroupCallback extends ApiCallback {
  public final ConversationListFragment fragment;
  public final String groupId;

  public LeaveGroupCallback(ConversationListFragment fragment, String groupId) {
    this.fragment = fragment;
    this.groupId = groupId;
  }

  @Override
  public void onSuccess(Object result, NotificationType event) {
    if (AppController.debugLogging) {
      Log.d("ConversationListFrag", StringUtils.newBuilder("updateGroup: onSuccess: ").append(result.toString()).toString());
    }
    this.fragment.callController.fetchGroup(this.groupId, null);
    String s = String.format(Locale.getDefault(), "%s %s %s", this.fragment.getString(R.string.you), this.fragment.getString(R.string.leave), this.fragment.getString(R.string.of_group));
    ChatMessage chatMessage = new ChatMessage();
    chatMessage.timestamp = AppController.instance.getTimeSinceSync();
    chatMessage.status = 1;
    chatMessage.text = s;
    chatMessage.type = ActivityEvent.Kind.NOTICE.code;
    chatMessage.local = true;
    chatMessage.chatId = this.groupId;
    // The notice is marked local and credited to the local channel name, with its timestamp from
    // getTimeSinceSync.
    chatMessage.sender = this.fragment.callController.localChannelName();
    chatMessage.timestamp = AppController.instance.getTimeSinceSync();
    chatMessage.store();
    this.fragment.callController.dispatchEvent(chatMessage.toEvent());
  }

  @Override
  public void onError(ApiRequest request, Object response, NotificationType event) {
    // Refetching here too means the group is fetched again whether the request succeeds or fails.
    this.fragment.callController.fetchGroup(this.groupId, null);
  }
}
