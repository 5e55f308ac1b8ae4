/*
 * Completes profile registration from the API reply. On success it removes the
 * need_complete_profile_key preference, then on the UI thread hides the progress indicator and
 * finishes registration. On failure it parses the request body as a JSON array, passes it to
 * showFieldErrors and then hides progress on the UI thread.
 */
package app.ui.handlers;

import org.json.JSONArray;
import org.json.JSONException;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.util.ActivityEvent.NotificationType;
import app.chat.client.db.ApiHelper;
import tv.ip.my.activities.MyRegistrationActivity;

public class RegistrationCallback extends ApiCallback {
    public final MyRegistrationActivity activity;

    public RegistrationCallback(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result, NotificationType notificationType) {
        ApiHelper.instance.removePref("need_complete_profile_key");
        this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        activity.hideProgress();
                        activity.finishRegistration();
                    }
                }
        );
    }

    @Override
    public void onFailure(ApiRequest request, Object result, NotificationType notificationType) {
        // A body that is not a JSON array is printed and skipped, so no field errors are shown but
        // progress is still hidden; a null request or a null body skips the parse.
        try {
            // The reply's body holds a JSON array of failed fields.
            if (request != null && request.body != null) {
                JSONArray jsonFailedFields = new JSONArray(request.body);
                this.activity.showFieldErrors(jsonFailedFields);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        activity.hideProgress();
                    }
                }
        );
    }

}
