/*
 * Runnable that fills the MatchesActivity screen from the activity's current fields. It swaps the
 * loading view for the content and shows the title, the position among matches and the
 * used/maximum match count. It loads the user's avatar from a URL built by the controller config,
 * and locks matching once the limit is reached.
 */
package app.ui.handlers;

import android.net.Uri;
import android.view.View;

import tv.ip.my.activities.MatchesActivity;

public class MatchesRefreshRunnable implements Runnable {
    public final MatchesActivity activity;

    public MatchesRefreshRunnable(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadingView.setVisibility(View.GONE);
        activity.contentView.setVisibility(View.VISIBLE);
        activity.titleTextView.setText(activity.title);
        // currentIndex is zero-based, so index 0 of 5 matches shows as "1/5".
        String str = String.format(java.util.Locale.ENGLISH, "%d/%d", activity.currentIndex + 1, activity.matchCount);
        activity.indexTextView.setText(str);
        str = String.format(java.util.Locale.ENGLISH, "%d/%d", activity.matches.size(), activity.maxMatches);
        activity.countTextView.setText(str);
        int nMatches = activity.matches.size();

        // At or over the limit, the match button is disabled and hidden, and the disabled limit
        // button takes its place.
        if (nMatches >= activity.maxMatches) {
            activity.matchButton.setEnabled(false);
            activity.matchButton.setVisibility(View.GONE);
            activity.limitButton.setEnabled(false);
            activity.limitButton.setVisibility(View.VISIBLE);
        }

        activity.avatarImageView.setImageURI(Uri.parse(activity.controller.config.buildAvatarUrl(activity.userId)));
    }
}
