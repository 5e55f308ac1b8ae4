/*
 * Callback for a group update. On success it only logs and leaves the UI alone; on failure it
 * passes the request and notification type to the controller's handleResponse with a null payload,
 * and never touches progress.
 */
package app.ui.handlers;

import android.util.Log;

import app.util.ActivityEvent.NotificationType;
import app.controller.ApiCallback;
import app.controller.ApiRequest;
import tv.ip.my.activities.MyGroupProfileActivity;

public class MyGroupUpdateCallback extends ApiCallback {
  public final MyGroupProfileActivity activity;
  public MyGroupUpdateCallback(MyGroupProfileActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onSuccess(Object result, NotificationType type) {
    Log.d("MyGroupProfileActivity", "updateGroup: onSuccess: " + result.toString());
  }
  @Override
  public void onFailure(ApiRequest request, Object error, NotificationType type) {
    activity.appController.handleResponse(request, type, null);
  }
}
