/*
 * API callback that brings the local favourite record and the favourite button's tint in line with
 * the server reply for one key. On the UI thread, the reply is checked through the controller's
 * isSubscribedTopic. The key is then added to or removed from the data manager. The button is
 * tinted with the accent colour when subscribed and white otherwise.
 */
package app.ui.handlers;

import app.controller.ApiCallback;
import app.controller.AppController;
import app.util.ActivityEvent;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyVideoActivity;

/**
 * Callback for Services after changing a canal as favorite
 */
public class FavoriteUpdateCallback extends ApiCallback
{
    public final MyVideoActivity activity;
    public final String key;

    public FavoriteUpdateCallback(MyVideoActivity activity, String key)
    {
        this.activity = activity;
        this.key = key;
    }

    @Override
    public void onSuccess(final Object response, ActivityEvent.NotificationType type)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean favorite = activity.controller.isSubscribedTopic(response, key);
                if (favorite)
                {
                    activity.controller.dataManager.addFavorite(key);
                }
                else
                {
                    // A removal's reply drops the local favourite too, so the next click adds it again.
                    activity.controller.dataManager.removeFavorite(key);
                }
                activity.favoriteButton.setColorFilter(AppController.getColorCompat(activity, favorite ? R.color.accentColor : R.color.white));
            }
        });
    }
}
