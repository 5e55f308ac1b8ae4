/*
 * Click handler for the favorite button of MyVideoActivity. It looks up the current channel's base
 * name in the local contact store. If that contact exists and is a favorite, it closes any open
 * dialog and asks for confirmation before removing it; otherwise it sends an add request at once.
 * Both paths call setFavorite with the activity's favoriteCallback.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.chat.client.db.ApiHelper;
import app.model.FavoriteInfo;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyVideoActivity;

public class VideoFavoriteClickListener implements View.OnClickListener {

    private final MyVideoActivity activity;

    public VideoFavoriteClickListener(MyVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        FavoriteInfo fav = ApiHelper.ChatSettings.getContact(activity.appController.getChannelBaseName());

        // A null contact counts as not a favorite, so an unknown channel takes the add path.
        if ((fav == null)? false : fav.favorite) {
            activity.dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(R.string.remove_from_favorites)
                    .setPositiveButton(R.string.yes_remove, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                activity.appController.apiClient.setFavorite(activity.appController.getChannelBaseName(), false, false, activity.favoriteCallback);
                            }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            // The dialog is stored in currentDialog and shown only while the activity is not
            // finishing.
            activity.currentDialog = builder.create();
            if (!activity.isFinishing()) activity.currentDialog.show();
        } else {
            //Solicitar que esse canal seja adicionado ao favoritos
            activity.appController.apiClient.setFavorite(activity.appController.getChannelBaseName(), true, false, activity.favoriteCallback);
        }
    }
}
