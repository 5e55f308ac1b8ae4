/*
 * Callback for saving a group. Success logs the result and runs the activity's static
 * group-updated step, but does not hide progress here. Failure passes the request and type to the
 * controller's handleResponse with a null payload, then hides progress.
 */
package app.ui.handlers;

import android.util.Log;

import app.util.ActivityEvent.NotificationType;
import app.controller.ApiCallback;
import app.controller.ApiRequest;
import tv.ip.my.activities.MyGroupProfileActivity;

public class MyGroupSaveCallback extends ApiCallback {
  public final MyGroupProfileActivity activity;
  public MyGroupSaveCallback(MyGroupProfileActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onSuccess(Object result, NotificationType type) {
    Log.d("MyGroupProfileActivity", "updateGroup: onSuccess: " + result.toString());
    MyGroupProfileActivity.onGroupUpdated(activity);
  }
  @Override
  public void onFailure(ApiRequest request, Object error, NotificationType type) {
    activity.appController.handleResponse(request, type, null);
    activity.hideProgress();
  }
}
