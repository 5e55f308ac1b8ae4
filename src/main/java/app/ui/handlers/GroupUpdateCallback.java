/*
 * API callback for a group profile update that has no switch to restore: success logs the result
 * and calls onGroupUpdated on the activity, while failure passes the request and notification type
 * to the controller's handleResponse with a null extra argument.
 */
package app.ui.handlers;

import android.util.Log;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.util.ActivityEvent.NotificationType;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupUpdateCallback extends ApiCallback {

    public final MyGroupProfileActivity activity;

    public GroupUpdateCallback(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result, NotificationType notificationType) {
        Log.d("MyGroupProfileActivity", "updateGroup: onSuccess: " + result.toString());
        MyGroupProfileActivity.onGroupUpdated(this.activity);
    }

    @Override
    public void onFailure(ApiRequest request, Object result, NotificationType notificationType) {
        this.activity.controller.handleResponse(request, notificationType, null);
    }
}
