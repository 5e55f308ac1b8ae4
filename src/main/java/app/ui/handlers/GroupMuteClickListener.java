/*
 * When the mute switch is tapped, this disables the switch and sends the current user's mute
 * choice for the group to the member's path through apiClient.sendUpdate. A
 * GroupMuteUpdateListener holding the same switch receives the outcome. Unlike the followers
 * handler, this one does not store the state on the activity.
 */
package app.ui.handlers;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiClient;
import app.controller.ApiConfig;
import app.controller.AppController;
import app.util.ActivityEvent;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupMuteClickListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupProfileAdapter owner;
    public final MyGroupProfileActivity.GroupMemberViewHolder switchHolder;

    public GroupMuteClickListener(MyGroupProfileActivity.GroupProfileAdapter owner, MyGroupProfileActivity.GroupMemberViewHolder switchHolder) {
        this.owner = owner;
        this.switchHolder = switchHolder;
    }

    public void onClick(View view) {
        MyGroupProfileActivity activity = owner.activity;
        SwitchCompat muteSwitch = switchHolder.muteSwitch;
        GroupMuteUpdateListener listener = new GroupMuteUpdateListener(activity, muteSwitch);
        muteSwitch.setEnabled(false);
        AppController controller = activity.controller;
        ApiClient apiClient = controller.apiClient;
        String groupId = activity.groupId;
        String userName = controller.getUserName();
        // The state is read from the switch after it is disabled. Disabling does not change
        // whether it is checked.
        boolean checked = muteSwitch.isChecked();
        String deviceId = apiClient.login;
        // Login and token must both be set. Without either, the client's listener gets
        // onNotAuthenticated and nothing is sent.
        if (deviceId != null && apiClient.token != null) {
            // If groupId or the user name is null, nothing is sent and nothing is reported.
            if (groupId != null && userName != null) {
                // The user name is lowercased. Example: login "dev1", group "g42" and user "Ana"
                // give "/device/dev1/group/g42/member/ana".
                String path = String.format("/device/%s/group/%s/member/%s", deviceId, groupId, userName.toLowerCase());
                JSONObject object = new JSONObject();
                try {
                    object.put("mute", checked);
                    // The body, for example {"mute":true}, goes out with the JSON media type from
                    // ApiConfig.
                    apiClient.sendUpdate(path, okhttp3.RequestBody.create(ApiConfig.jsonMediaType(), object.toString()), ActivityEvent.NotificationType.NOTIFICATION_UPDATE_GROUP, listener);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            apiClient.listener.onNotAuthenticated();
        }
    }
}
