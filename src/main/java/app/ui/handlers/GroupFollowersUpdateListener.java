/*
 * API callback for a change made with a group profile switch. The switch is enabled again on the
 * UI thread whether the request succeeds or fails. On success the result is logged and the
 * activity is told through onGroupUpdated. On failure the request is handed to the controller's
 * handleResponse and no update notice is sent.
 */
package app.ui.handlers;

import android.util.Log;

import androidx.appcompat.widget.SwitchCompat;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.util.ActivityEvent.NotificationType;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupFollowersUpdateListener extends ApiCallback {

    public final MyGroupProfileActivity activity;
    public final SwitchCompat switchCompat;

    public GroupFollowersUpdateListener(MyGroupProfileActivity activity, SwitchCompat switchCompat) {
        this.activity = activity;
        this.switchCompat = switchCompat;
    }

    @Override
    public void onSuccess(Object result, NotificationType notificationType) {
        // result.toString() is called without a null check, so a success must carry a non-null
        // result.
        Log.d("MyGroupProfileActivity", "updateGroup: onSuccess: " + result.toString());
        this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        switchCompat.setEnabled(true);
                    }
                }
        );
        MyGroupProfileActivity.onGroupUpdated(this.activity);
    }

    @Override
    public void onFailure(ApiRequest request, Object result, NotificationType notificationType) {
        this.activity.controller.handleResponse(request, notificationType, null);
        this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        switchCompat.setEnabled(true);
                    }
                }
        );
    }
}
