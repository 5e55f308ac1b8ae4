/*
 * When the followers switch is tapped, this copies the switch state into the activity and disables
 * the switch. It then sends {"followers": state} to the group's device path through
 * apiClient.sendUpdate. A GroupFollowersUpdateListener holding the same switch receives the
 * outcome.
 */
package app.ui.handlers;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiClient;
import app.controller.ApiConfig;
import app.util.ActivityEvent;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupFollowClickListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupProfileAdapter owner;
    public final MyGroupProfileActivity.GroupMemberViewHolder holder;

    public void onClick(View view) {
        owner.activity.followersEnabled = holder.followersSwitch.isChecked();
        MyGroupProfileActivity activity = owner.activity;
        SwitchCompat followersSwitch = holder.followersSwitch;
        GroupFollowersUpdateListener listener = new GroupFollowersUpdateListener(activity, followersSwitch);
        // This method does not turn the switch back on. The listener built above holds the same
        // switch.
        followersSwitch.setEnabled(false);
        ApiClient apiClient = activity.controller.apiClient;
        String groupId = activity.groupId;
        boolean followersEnabled = activity.followersEnabled;
        String deviceId = apiClient.login;
        // Both login and token must be set. Without either, the client's listener gets
        // onNotAuthenticated and nothing is sent.
        if (deviceId != null && apiClient.token != null) {
            // A null groupId sends nothing and reports nothing.
            if (groupId != null) {
                // Example: login "dev1" and groupId "g42" give "/device/dev1/group/g42".
                String path = String.format("/device/%s/group/%s", deviceId, groupId);
                JSONObject object = new JSONObject();
                try {
                    object.put("followers", followersEnabled);
                    // The body is the JSON object as text, such as {"followers":true}, sent with
                    // the JSON media type from ApiConfig.
                    apiClient.sendUpdate(path, okhttp3.RequestBody.create(ApiConfig.jsonMediaType(), object.toString()), ActivityEvent.NotificationType.NOTIFICATION_UPDATE_GROUP, listener);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            apiClient.listener.onNotAuthenticated();
        }
    }

    public GroupFollowClickListener (MyGroupProfileActivity.GroupProfileAdapter owner, MyGroupProfileActivity.GroupMemberViewHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }
}
