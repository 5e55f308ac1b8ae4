/*
 * API callback for a group update made from MyGroupProfileActivity. A success is logged. Only the
 * member-property-change notification type then triggers onMemberPropertyChanged; every other type
 * is only logged. An error is handed to the activity's handleError, and then the loading indicator
 * is hidden.
 */
package app.ui.handlers;

import android.util.Log;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.util.ActivityEvent;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupAdminCallback extends ApiCallback {
    public final MyGroupProfileActivity activity;

    public GroupAdminCallback(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object response, ActivityEvent.NotificationType type) {
        String TAG = "MyGroupProfileActivity";
        Log.d(TAG, "updateGroup: onSuccess: "+response.toString());

        if (type == ActivityEvent.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY) {
            MyGroupProfileActivity.onMemberPropertyChanged(activity);
        }
    }

    @Override
    public void onError(ApiRequest request, Object response, ActivityEvent.NotificationType type) {
        activity.handleError(response);
        activity.hideLoading();
    }
}
