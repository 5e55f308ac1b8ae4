/*
 * Handles the response of a match lookup for the video screen by reading body.data from the JSON.
 * If data carries a nonzero expired_at, it clears the saved chat state and posts
 * VideoExpiredRunnable. Otherwise it collects match nicks, drops those found in dislikes or likes,
 * and posts openMatch with a flag telling whether any nick remains. All UI work is posted with
 * runOnUiThread, and failures are only logged.
 */
package app.ui.handlers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ActivityEvent;
import app.util.Logger;
import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.chat.client.db.ApiHelper.ChatSettings;
import tv.ip.my.activities.MyVideoActivity;

public class VideoMatchesCallback extends ApiCallback {

    public final MyVideoActivity activity;
    public final String nick;
    /**
     * The nick and matchId are handed unchanged to openMatch. They are not compared with the nicks
     * in the response.
     */
    public final long matchId;

    public VideoMatchesCallback(MyVideoActivity activity, String nick, long matchId) {

        this.activity = activity;
        this.nick = nick;
        this.matchId = matchId;
    }

    @Override
    public void onSuccess(Object responseObject, ActivityEvent.NotificationType type)
            throws JSONException {

        try {

            Logger.log("POLLLOG", responseObject.toString());

        } catch (Exception e) {}

        // A missing body or data object throws JSONException out of onSuccess. A response that is
        // not a JSONObject fails the cast instead.
        JSONObject responseJSON = (JSONObject) responseObject;
        JSONObject body = responseJSON.getJSONObject("body");
        JSONObject data = body.getJSONObject("data");

        // optLong returns 0 when expired_at is absent or unreadable, so 0 means not expired and
        // any other value takes the expiry path.
        long expireTime = data.optLong("expired_at", 0);

        if (expireTime != 0) {

            // The state is reset to 0 and an empty string for the current channel. When the
            // activity is finishing, only this reset happens.
            ChatSettings.instance.saveState(activity.appController.channelId, 0, "");

            if (!activity.isFinishing()) {

                activity.runOnUiThread(new VideoExpiredRunnable(activity));
            }

            return;
        }

        JSONArray matches = data.optJSONArray("matches");
        JSONArray dislikes = data.optJSONArray("dislikes");
        JSONArray likes = data.optJSONArray("likes");

        List<String> filtered = new ArrayList<String>();

        // Add all users to match list
        if (matches != null) {

            for (int i = 0; i < matches.length(); i++) {

                // Each match entry must be an object with a nick string, or getJSONObject or
                // getString throws. Images are prefetched for every match, including ones filtered
                // out below.
                String matchNick = matches.getJSONObject(i).getString("nick");

                AppController.prefetchUserImages(matchNick);

                filtered.add(matchNick);
            }
        }

        // Filter out own match responses
        if (dislikes != null) {

            for (int i = 0; i < dislikes.length(); i++) {

                // Unlike matches, dislikes and likes are arrays of plain nick strings.
                // List.remove(Object) drops only the first equal entry: matches [a, b, a] with
                // likes [a] leaves [b, a].
                String matchNick = dislikes.getString(i);

                // Remove disliked matches
                filtered.remove(matchNick);
            }
        }

        if (likes != null) {

            for (int i = 0; i < likes.length(); i++) {

                String matchNick = likes.getString(i);

                // Remove liked matches
                filtered.remove(matchNick);
            }
        }

        // Check if match list has resulted to nothing
        if (filtered.size() > 0) {

            // For example, matches [a, b] with dislikes [a] leaves [b], so openMatch receives true
            // and the saved state is kept.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    activity.openMatch(nick, matchId, true);
                }
            });

        } else {

            // When matches [a, b] meet dislikes [a] and likes [b], the list ends empty. The state
            // is then cleared on the callback's own thread before openMatch with false is posted.
            ChatSettings.instance.saveState(activity.appController.channelId, 0, "");

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    activity.openMatch(nick, matchId, false);
                }
            });
        }
    }

    @Override
    public void onFailure(ApiRequest requestObject, Object responseObject,
                          ActivityEvent.NotificationType type) {

        // On failure nothing reaches the UI and openMatch is never called.
        try {

            Logger.log("POLLLOG", responseObject.toString());

        } catch (Exception e) {}
    }
}
