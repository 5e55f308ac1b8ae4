/*
 * API callback for moving past the current match in MatchesActivity. Either reply is logged under
 * POLLLOG, and any exception from logging is ignored. Success loads the match at the next index.
 * On error, on the UI thread, the loading view is hidden, the content is shown again and a short
 * connection-error toast appears.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.Toast;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.util.ActivityEvent;
import app.util.Logger;
import tv.ip.my.activities.MatchesActivity;

public class MatchesSkipCallback extends ApiCallback
{
    public final MatchesActivity activity;

    public MatchesSkipCallback(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object response, ActivityEvent.NotificationType type)
    {
        try {
            Logger.log("POLLLOG", response.toString());
        } catch (Exception e) {

        }
        MatchesActivity.loadMatchAt(activity, activity.currentIndex + 1);
    }

    @Override
    public void onError(ApiRequest originalRequest, Object response, ActivityEvent.NotificationType type)
    {
        try {
            Logger.log("POLLLOG", response.toString());
        } catch (Exception e) {

        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Skipping a closing activity keeps views and the toast from being touched as it
                // goes away.
                if (activity.isClosing()) return;

                activity.loadingView.setVisibility(View.GONE);
                activity.contentView.setVisibility(View.VISIBLE);
                Toast.makeText(activity, "Verifique sua conexão com a internet e tente novamente", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
