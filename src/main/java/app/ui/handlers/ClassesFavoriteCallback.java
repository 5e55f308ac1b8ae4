package app.ui.handlers;

import app.controller.ApiCallback;
import app.controller.AppController;
import app.util.ActivityEvent;
import tv.ip.aulaam.R;
import tv.ip.my.activities.ClassesActivity;

/**
 * A listener to process results from a button to change favorite status
 */
public class ClassesFavoriteCallback extends ApiCallback {
    public final ClassesActivity activity;
    public final String key;

    public ClassesFavoriteCallback(ClassesActivity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public void onSuccess(Object response, ActivityEvent.NotificationType type) {
        // Posted to the UI thread because it tints favoriteButton.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean favorite = activity.controller.isSubscribedTopic(response, key);
                // The local favourite record follows the reply, so the toggle offers the right
                // action next time.
                if (favorite) {
                    activity.controller.dataManager.addFavorite(key);
                } else {
                    activity.controller.dataManager.removeFavorite(key);
                }
                activity.favoriteButton.setColorFilter(AppController.getColorCompat(activity, favorite ? R.color.accentColor : R.color.white));
            }
        });
    }
}
