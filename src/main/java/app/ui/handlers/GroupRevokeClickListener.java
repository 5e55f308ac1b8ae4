/*
 * Confirm handler that asks the server to revoke a group's token. It shows a request progress
 * dialog with a 60000 ms limit. If the API client has both a login and a token, it posts an empty
 * JSON object to /device/{login}/group/{groupId}/revoke, and success hands off to
 * MyGroupProfileActivity.onTokenRevoked. Without both credentials it calls the client listener's
 * onNotAuthenticated instead.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import org.json.JSONObject;

import app.controller.ApiCallback;
import app.controller.ApiClient;
import app.controller.ApiConfig;
import app.util.dialogs.DialogType;
import app.util.ActivityEvent.NotificationType;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupRevokeClickListener implements DialogInterface.OnClickListener {

    private final MyGroupProfileActivity activity;

    public GroupRevokeClickListener(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showProgress(DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);

        ApiClient apiClient = activity.appController.apiClient;
        String groupId = activity.groupId;
        ApiCallback callback = new ApiCallback() {
                    @Override
                    public void onSuccess(Object resultItem, NotificationType type) {
                        MyGroupProfileActivity.onTokenRevoked(activity);
                    }
                };
        String deviceId = apiClient.login;
        if (deviceId != null && apiClient.token != null) {
            // With credentials but no group id, nothing is posted and neither the callback nor
            // onNotAuthenticated runs.
            if (groupId != null) {
                String path = String.format("/device/%s/group/%s/revoke", deviceId, groupId);
                JSONObject object = new JSONObject();
                apiClient.post(path, okhttp3.RequestBody.create(ApiConfig.jsonMediaType(), object.toString()), NotificationType.NOTIFICATION_REVOKE_GROUP_TOKEN, callback);
            }
        } else {
            apiClient.listener.onNotAuthenticated();
        }
    }
}
