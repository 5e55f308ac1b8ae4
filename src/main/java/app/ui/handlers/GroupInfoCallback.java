/*
 * API callback that loads group details into MyGroupProfileActivity. On success the reply is
 * logged and parsed into the activity, and the group and member views are refreshed on the UI
 * thread. Errors go to handleError, and both paths end by hiding the loading indicator.
 */
package app.ui.handlers;

import android.util.Log;

import org.json.JSONException;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.util.ActivityEvent;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupInfoCallback extends ApiCallback {
    public final MyGroupProfileActivity activity;

    public GroupInfoCallback(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(final Object response, ActivityEvent.NotificationType type) throws JSONException {
        String TAG = "MyGroupProfileActivity";
        Log.d(TAG, "loadGroupInfo: "+ response.toString());

        // A JSONException from parsing leaves onSuccess before the view update and hideLoading
        // run.
        MyGroupProfileActivity.parseGroupInfo(activity, response);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.updateGroupViews();
                activity.updateMembers();
            }
        });

        // When this callback runs off the UI thread, this call can happen before the posted view
        // updates.
        activity.hideLoading();
    }

    @Override
    public void onError(ApiRequest request, Object response, ActivityEvent.NotificationType type) {
        activity.handleError(response);
        activity.hideLoading();
    }
}
