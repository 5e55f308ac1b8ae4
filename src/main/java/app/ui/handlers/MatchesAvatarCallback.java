package app.ui.handlers;

import app.util.ActivityEvent;
import app.util.Logger;
import tv.ip.my.activities.MatchesActivity;

/**
 * The reply to the liked candidate's avatar request (MatchesLikeCallback): then the candidate's
 * profile is asked for, whose name the "match!" dialog shows (UserInfoCallback). A failure is
 * handled as the like's own failure: the error view and the connection toast.
 */
public class MatchesAvatarCallback extends MatchesLikeCallback {

    public MatchesAvatarCallback(MatchesActivity activity) {
        super(activity);
    }

    @Override
    public void onSuccess(Object response, ActivityEvent.NotificationType type) {
        try {
            Logger.log("POLLLOG", response.toString());
        } catch (Exception e) {
        }
        activity.appController.apiClient.loadUserInfo(activity.currentNick, new UserInfoCallback(activity));
    }
}
