/*
 * Flips the current channel's favorite state. It looks up the stored favorite record by the
 * channel's base name. A channel that is not a favorite is added at once. Removing one first asks
 * for confirmation in an AlertDialog. Both paths call apiClient.setFavorite and report to the
 * activity's favoriteListener.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.controller.AppController;
import app.chat.client.db.ApiHelper;
import app.model.FavoriteInfo;
import tv.ip.aulaam.R;
import tv.ip.my.activities.ClassesActivity;

public class FavoriteToggleClickListener implements View.OnClickListener {
    public final ClassesActivity activity;

    public void onClick(View view) {
        FavoriteInfo favoriteInfo = ApiHelper.ChatSettings.findFavorite(activity.controller.getChannelBaseName());
        boolean isFavorite = false;

        // A missing record counts as not favorite, so the click adds the channel.
        if (null != favoriteInfo) {
            isFavorite = favoriteInfo.favorite;
        }

        if (isFavorite) {
            // Any dialog the activity is already showing is dismissed before activity.dialog is
            // replaced.
            activity.dismissDialog();
            activity.dialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.remove_from_favorites)
                    .setPositiveButton(R.string.yes_remove, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();

                            AppController controller = activity.controller;
                            // The base name is read again when the user confirms, not taken from
                            // the value looked up at click time.
                            controller.apiClient.setFavorite(controller.getChannelBaseName(), false, false, activity.favoriteListener);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // Skip showing the dialog while the activity is finishing, because its window may
            // already be going away.
            if (!activity.isFinishing())
                activity.dialog.show();
        } else {
            AppController controller = activity.controller;
            controller.apiClient.setFavorite(controller.getChannelBaseName(), true, false, activity.favoriteListener);
        }
    }

    public FavoriteToggleClickListener (ClassesActivity activity) {
        this.activity = activity;
    }
}
