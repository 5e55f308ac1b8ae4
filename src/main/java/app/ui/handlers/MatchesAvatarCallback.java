package app.ui.handlers;

import android.view.View;
import android.widget.Toast;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.util.ActivityEvent;
import app.util.Logger;
import tv.ip.my.activities.MatchesActivity;

/**
 * The reply to the liked candidate's avatar request (MatchesPollCallback2): then the candidate's
 * profile is asked for, whose name the "match!" dialog shows (UserInfoCallback). On failure the
 * error view and the connection toast are shown.
 */
public class MatchesAvatarCallback extends ApiCallback {

    public final MatchesActivity activity;

    public MatchesAvatarCallback(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object response, ActivityEvent.NotificationType type) {
        try {
            Logger.log("POLLLOG", response.toString());
        } catch (Exception e) {
        }
        activity.appController.apiClient.loadUserInfo(activity.currentNick, new UserInfoCallback(activity));
    }

    @Override
    public void onFailure(ApiRequest request, Object response, ActivityEvent.NotificationType type) {
        try {
            Logger.log("POLLLOG", response.toString());
        } catch (Exception e) {
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isClosing()) {
                    return;
                }
                activity.loadingView.setVisibility(View.GONE);
                activity.errorView.setVisibility(View.VISIBLE);
                Toast.makeText(activity, "Verifique sua conex\u00e3o com a internet e tente novamente", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
