/*
 * Carries out a confirmed delete or clear of one conversation from the list's context menu. It
 * wipes the local messages, drops the local group rows for a group, and clears chatting and IM
 * tracking for the name. It then asks the server to delete the stored messages and refreshes
 * groups and the list. Every value comes from the ConversationMenuClickListener that opened the
 * dialog.
 */
package app.chat.room;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.chat.ConversationHelper;
import app.controller.ApiClient;
import app.controller.AppController;
import app.chat.client.db.ApiHelper;
import app.util.ActivityEvent;
import app.chat.client.model.Conversation;

public class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {

    /**
     * The listener that built the dialog; its fragment and conversation fields supply everything
     * onClick uses.
     */
    public final ConversationMenuClickListener menuListener;

    public ConfirmDeleteClickListener(ConversationMenuClickListener listener) {
        this.menuListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ConversationHelper.clearConversation(menuListener.fragment.getActivity(), menuListener.conversation.name);
        Conversation conversation = menuListener.conversation;

        if (conversation.isGroup) {
            ApiHelper db = ApiHelper.instance;
            String groupName = conversation.name;

            // Holding the helper's monitor keeps these two writes from interleaving with other
            // blocks that lock the same instance, such as the user query in the list's search
            // filter.
            synchronized (db) {
                db.clearGroupData(groupName);
                db.getWritableDatabase().delete("my_groups", "id=?", new String[]{groupName});
            }
        }

        // Clearing the chatting mark lets this user come back as a people row in search, whose
        // query selects users with chatting not 1.
        ApiHelper.instance.setChatting(menuListener.conversation.name, false);
        AppController appController = menuListener.fragment.appController;
        String userName = menuListener.conversation.name;

        // Stop following the user on the IM connection; without a name, every tracked user is dropped
        if (userName != null) {
            String lowerName = userName.toLowerCase();

            if (appController.imUsers.contains(lowerName)) {
                appController.imUsers.remove(lowerName);
                appController.chatService.connection.client.requestDelImUser(lowerName);
            }

        } else {
            ArrayList<String> removed = new ArrayList<>();

            for (String user : appController.imUsers) {
                String lowerName = user.toLowerCase();
                removed.add(lowerName);
                appController.chatService.connection.client.requestDelImUser(lowerName);
            }

            appController.imUsers.removeAll(removed);
        }

        if (conversation.isGroup) {
            // Group messages are deleted on the server with a null callback.
            appController.apiClient.deleteGroupMessages(menuListener.conversation.name, null);

        } else {
            ApiClient apiClient = appController.apiClient;
            String target = conversation.name;

            if (apiClient.login != null && apiClient.token != null) {
                // Builds the delete path, narrowed by ?with= and the lower-cased name when a name
                // is present; e.g. login abc and target XyZ gives /device/abc/message/?with=xyz.
                String path = String.format("/device/%s/message/", apiClient.login);
                apiClient.sendRequest(target != null && !target.isEmpty() ? String.format("%s?with=%s", path, target.toLowerCase()) : path,
                        ActivityEvent.NotificationType.NOTIFICATION_CONFIRM_MESSAGES, null);

            } else
                apiClient.listener.onNotAuthenticated();
        }

        // Groups are refetched and the list is reloaded, after its 50 ms delay, so the removed row
        // disappears.
        menuListener.fragment.appController.fetchGroups();

        menuListener.fragment.loadConversationList();

        dialog.dismiss();
    }

}
