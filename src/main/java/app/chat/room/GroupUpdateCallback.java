/*
 * Handles the reply to a group update request made from ConversationListFragment for one group. On
 * success it acts on the notification type: a member property change removes the local user from
 * the group, and a group removal refetches the group and stores and dispatches a local notice. On
 * error it looks for an id-not-found entry and, if there is one, flags the group in chat settings
 * and refreshes the list on the UI thread.
 */
package app.chat.room;

import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.chat.client.db.ApiHelper;
import app.chat.ChatMessage;
import app.chat.client.model.Group;
import app.util.ActivityEvent;
import app.util.ActivityEvent.NotificationType;
import shared.util.text.format.StringUtils;

import tv.ip.aulaam.R;

public class GroupUpdateCallback extends ApiCallback {
  public final ConversationListFragment fragment;
  public final Group group;

  public GroupUpdateCallback(ConversationListFragment conversationListFragment, Group group) {
    this.fragment = conversationListFragment;
    this.group = group;
  }

  @Override
  public void onSuccess(Object result, NotificationType event) {
    if (AppController.debugLogging) {
      Log.d("ConversationListFrag", StringUtils.newBuilder("updateGroup: onSuccess: ").append(result.toString()).toString());
    }
    // Any other event type only gets the debug log above.
    if (event == NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY) {
      this.fragment.removeGroupMember(this.group.id, this.fragment.callController.localChannelName());
    } else if (event == NotificationType.NOTIFICATION_REMOVE_GROUP) {
      this.fragment.callController.fetchGroup(this.group.id, null);
      // The notice text joins three localized strings with single spaces, formatted in the default
      // locale.
      String s = String.format(Locale.getDefault(), "%s %s %s", this.fragment.getString(R.string.you), this.fragment.getString(R.string.removed), this.fragment.getString(R.string.the_group));
      ChatMessage chatMessage = new ChatMessage();
      chatMessage.timestamp = AppController.instance.getTimeSinceSync();
      chatMessage.status = 1;
      chatMessage.text = s;
      chatMessage.type = ActivityEvent.Kind.NOTICE.code;
      chatMessage.local = true;
      chatMessage.chatId = this.group.id;
      chatMessage.sender = this.fragment.callController.localChannelName();
      chatMessage.timestamp = AppController.instance.getTimeSinceSync();
      // Stored before dispatch, and the same message's event is also passed to the second
      // fetchGroup call.
      chatMessage.store();
      this.fragment.callController.dispatchEvent(chatMessage.toEvent());
      this.fragment.callController.fetchGroup(this.group.id, chatMessage.toEvent());
    }
  }

  @Override
  public void onError(ApiRequest request, Object response, NotificationType event) {
    // Expects response to be a JSON array, or text holding one. An unparsable value is caught
    // below, logged, and stops the scan.
    if (response != null) {
      try {
        JSONArray jsonArray = new JSONArray(String.valueOf(response));
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject errObject = jsonArray.getJSONObject(i);
          // Matches entries such as {"field":"id","cause":"not found"}. Each match sets the flag
          // and posts one refresh, so two matching entries post two refreshes.
          if (errObject.has("field") && errObject.has("cause") && errObject.getString("cause").equals("not found") && errObject.getString("field").equals("id")) {
            ApiHelper.chatSettings.setFlag(this.group.id, true);
            try {
              // getActivity() returns null once the fragment is detached. The resulting exception
              // is caught here, and only that refresh is skipped.
              this.fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  GroupUpdateCallback.this.fragment.refreshList();
                }
              });
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  }
}
