/*
 * API callback that reads a user's profile for MatchesActivity. It logs the call with the user id
 * and parses the reply's body object into a ProfileInfo. It stores that profile's name on the
 * activity, then posts a MatchesAddedDialogRunnable to the UI thread.
 */
package app.ui.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiCallback;
import app.model.FavoriteInfo;
import app.model.ProfileInfo;
import app.util.ActivityEvent;
import shared.util.text.format.StringUtils;
import tv.ip.my.activities.MatchesActivity;

public class UserInfoCallback extends ApiCallback {
    public final MatchesActivity activity;

    public UserInfoCallback(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object response, ActivityEvent.NotificationType type) throws JSONException
    {
        StringUtils.appendAndLog(StringUtils.builder("loadUserInfo: onSuccess"), activity.userId, "POLLLOG");
        JSONObject jobj = (JSONObject) response;
        // The exact class check skips, with no further action, a body of any other type, such as a
        // JSONArray or JSONObject.NULL; a missing body makes get throw JSONException.
        if(jobj.get("body").getClass() == JSONObject.class)
        {
            JSONObject jResult = jobj.getJSONObject("body");
            ProfileInfo currProfile = FavoriteInfo.parseProfile(jResult);

            activity.userName = currProfile.getName();
            StringUtils.appendAndLog(StringUtils.builder("loadUserInfo: Name from Services: "), activity.userName, "POLLLOG");
            activity.runOnUiThread(new MatchesAddedDialogRunnable(activity));
        }
    }
}
