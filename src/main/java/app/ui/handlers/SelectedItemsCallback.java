/*
 * Handles the reply to a registration-screen request. The request's own body is read as a JSON
 * array and handed to the activity's loadSelectedItems. In every case the activity's
 * onRequestFinished then runs on the UI thread. An incomplete-profile reply also sets the
 * need_complete_profile_key preference and opens the complete-profile screen.
 */
package app.ui.handlers;

import org.json.JSONArray;
import org.json.JSONException;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.util.ActivityEvent.NotificationType;
import app.chat.client.db.ApiHelper;
import tv.ip.my.activities.MyRegistrationActivity;

public class SelectedItemsCallback extends ApiCallback {

    public final MyRegistrationActivity activity;

    public SelectedItemsCallback(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataReceived(final ApiRequest request, Object sender, NotificationType type) {

        try {
            // A null request or body skips loading. Malformed JSON is only printed, so the request
            // still finishes below.
            if (request != null && request.body != null)
            {
                JSONArray jSelectedItems = new JSONArray(request.body);
                activity.loadSelectedItems(jSelectedItems);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is posted after the try, so it runs whether parsing succeeded, failed or was
        // skipped.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onRequestFinished();
            }
        });
    }


    @Override
    public void onProfileIncomplete(Object sender, NotificationType type) {
        ApiHelper.ChatSettings.updatePreference("need_complete_profile_key");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onRequestFinished();
                activity.showCompleteProfile();
            }
        });
    }
}
