/*
 * Callback for the matches request of MatchesActivity. On success it reads body.data. A
 * matches_max that is zero, negative or missing clears the channel's match state and closes the
 * activity. Otherwise it appends each match's nick, with optional age and location, and the
 * dislike and like nicks to the activity's collections. It then caps maxMatches at the number of
 * match nicks and calls showMatches with the count of already-voted nicks. On failure it switches
 * the activity to its error view on the UI thread.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.Toast;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.client.db.ApiHelper;
import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.util.Logger;
import app.util.ActivityEvent.NotificationType;
import tv.ip.my.activities.MatchesActivity;

public class MatchesResponseHandler extends ApiCallback {

    private final MatchesActivity activity;

    public MatchesResponseHandler(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object r, NotificationType type) throws JSONException {
        // Logging is best effort, and a failure to log never stops parsing.
        try {
            Logger.log("POLLLOG", r.toString());
        } catch (Exception ignored) {
        }
        // Throws JSONException to the caller if body or data is absent; the three lists below are
        // optional and may be null.
        JSONObject body = ((JSONObject) r).getJSONObject("body").getJSONObject("data");
        final JSONArray matches = body.optJSONArray("matches");
        final JSONArray rejected = body.optJSONArray("dislikes");
        final JSONArray liked = body.optJSONArray("likes");

        activity.maxMatches = body.optInt("matches_max", 0);
        if (activity.maxMatches <= 0) {
            ApiHelper.ChatSettings.updateMatchState(activity.appController.channelId, 0, "");
            activity.finish();
        } else {
            if (matches != null) {
                for (int i = 0; i < matches.length(); i++) {
                    JSONObject object = matches.getJSONObject(i);
                    String nick = object.getString("nick");
                    AppController.prefetchUserImages(nick);
                    activity.matchNicks.add(nick);

                    if (object.has("age")) activity.ages.put(nick, object.getInt("age"));
                    if (object.has("location")) {
                        // The location is stored as the JSON text of its array rather than as
                        // parsed values.
                        activity.locations.put(nick, object.getJSONArray("location").toString());
                    }
                }
            }

            if (rejected != null) {
                for (int i = 0; i < rejected.length(); i++) {
                    activity.dislikes.add(rejected.getString(i));
                }
            }

            if (liked != null) {
                for (int i = 0; i < liked.length(); i++) {
                    activity.likes.add(liked.getString(i));
                }
            }

            activity.matchCount = activity.matchNicks.size();
            // Example: matches_max 10 with 4 match nicks gives maxMatches 4; matchCount counts
            // every nick in matchNicks, including any added before this response.
            activity.maxMatches = Math.min(activity.maxMatches, activity.matchCount);

            MatchesActivity.showMatches(activity, activity.dislikes.size() + activity.likes.size());
        }
    }

    @Override
    public void onFailure(ApiRequest r, Object errorResponse, NotificationType type) {
        try {
            Logger.log("POLLLOG", errorResponse.toString());
        } catch (Exception ignored) {
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the UI change once the activity reports that it is closing.
                if (activity.isClosing()) return;
                activity.errorView.setVisibility(View.VISIBLE);
                activity.loadingView.setVisibility(View.GONE);
                Objects.requireNonNull(activity);
                Toast.makeText(activity, "Verifique sua conexão com a internet e tente novamente", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
