/*
 * Callback for the group members request that is sent after a member property change. Success logs
 * the result and runs the activity's static group-updated step; failure hands the error to the
 * activity. Both then hide the progress that was shown while waiting.
 */
package app.ui.handlers;

import android.util.Log;

import app.util.ActivityEvent.NotificationType;
import app.controller.ApiCallback;
import app.controller.ApiRequest;
import tv.ip.my.activities.MyGroupProfileActivity;

public class MyGroupMembersCallback extends ApiCallback {
  public final MyGroupProfileActivity activity;
  public MyGroupMembersCallback(MyGroupProfileActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onSuccess(Object result, NotificationType type) {
    Log.d("MyGroupProfileActivity", "updateGroup: onSuccess: " + result.toString());
    MyGroupProfileActivity.onGroupUpdated(activity);
    activity.hideProgress();
  }
  @Override
  public void onFailure(ApiRequest request, Object error, NotificationType type) {
    activity.handleError(error);
    activity.hideProgress();
  }
}
