/*
 * Shows the caller's name and avatar on the incoming call screen from a profile lookup reply. A
 * successful reply's body is parsed into a profile, and its name and avatar are stored on the
 * activity's call before the UI thread updates the name text and the avatar image. Failures go to
 * the app controller's handleResponse with the call attached.
 */
package app.ui.handlers;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.util.ActivityEvent.NotificationType;
import app.model.FavoriteInfo;
import app.model.ProfileInfo;
import tv.ip.my.activities.MyIncomingCallActivity;

public class IncomingCallCallback extends ApiCallback {

    public final MyIncomingCallActivity activity;

    public IncomingCallCallback(MyIncomingCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result, NotificationType notificationType) throws JSONException {
        JSONObject jsonResponse = (JSONObject) result;
        // This is an exact class check: a body that is not a JSONObject leaves the screen
        // unchanged, and a missing body key makes get throw JSONException out of onSuccess.
        if (jsonResponse.get("body").getClass() == JSONObject.class) {
            JSONObject jsonBody = jsonResponse.getJSONObject("body");

            ProfileInfo profile = FavoriteInfo.parseProfile(jsonBody);
            this.activity.call.name = profile.getName();
            this.activity.call.avatar = profile.avatar;
            this.activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            activity.nameText.setText(activity.call.getDisplayName());
                            activity.avatarImage.setImageURI(Uri.parse(AppController.instance.config.buildAvatarUrl(activity.call.userId)));
                        }
                    }
            );
        }
    }

    @Override
    public void onFailure(ApiRequest request, Object result, NotificationType notificationType) {
        AppController.instance.handleResponse(request, notificationType, this.activity.call);
    }


}
