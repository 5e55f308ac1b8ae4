package app.ui.handlers;

import android.view.View;
import android.widget.Toast;

import app.util.ActivityEvent;
import app.util.Logger;
import app.controller.ApiCallback;
import app.controller.ApiRequest;
import tv.ip.my.activities.MatchesActivity;
import shared.util.text.format.StringUtils;

/**
 * A {@link ApiCallback} implementation that handles the matches poll response in the activity.
 *
 * On success it adds the current nick to the match list and loads that user's avatar.
 * On failure it shows the error view and asks the user to check the connection.
 */
public class MatchesLikeCallback extends ApiCallback {

    public final MatchesActivity activity;


    public MatchesLikeCallback(MatchesActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onSuccess(Object responseObject, ActivityEvent.NotificationType type) {

        // Logging is wrapped so that a null response or a failing toString never stops the success
        // handling below.
        try {

            Logger.log("POLLLOG", responseObject.toString());

        } catch (Exception e) {}

        // The nick is added to matches even when it is empty. Only the avatar request below is
        // skipped for an empty nick.
        activity.matches.add(activity.currentNick);

        if (!activity.currentNick.isEmpty()) {

            StringUtils.logString(StringUtils.builder("loadUserAvatar: "), activity.currentNick, "POLLLOG");
            activity.appController.apiClient.loadUserAvatar(activity.currentNick,
                    new MatchesAvatarCallback(activity));
        }
    }

    @Override
    public void onFailure(final ApiRequest requestObject, Object responseObject,
                          ActivityEvent.NotificationType type) {

        try {

            Logger.log("POLLLOG", responseObject.toString());

        } catch (Exception e) {}

        // View and toast calls must run on the main thread, so they are posted with runOnUiThread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Once the activity is gone its views are no longer shown, so nothing is changed.
                if (activity.isClosing()) {

                    return;
                }

                activity.loadingView.setVisibility(View.GONE);

                activity.errorView.setVisibility(View.VISIBLE);

                Toast.makeText(
                        activity,
                        "Verifique sua conex\u00e3o com a internet e tente novamente",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
