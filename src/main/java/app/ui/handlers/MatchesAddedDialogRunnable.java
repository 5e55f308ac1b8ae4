/*
 * Hides the loading view and shows a non-cancelable dialog built from the added-matches layout,
 * filled with the avatar, nick and name taken from the activity. The dialog's close button
 * dismisses it, shows the loading view again, hides the error view and raises the attempt count
 * through MatchesActivity.setAttemptCount. Nothing happens when the activity is already finishing.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MatchesActivity;

public class MatchesAddedDialogRunnable implements Runnable {

    public final MatchesActivity activity;

    public MatchesAddedDialogRunnable(MatchesActivity activity) {

        this.activity = activity;
    }

    @Override
    public void run() {

        // A finishing activity gets no dialog, and its loading view is left untouched.
        if (activity.isFinishing()) {

            return;
        }

        activity.loadingView.setVisibility(View.GONE);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                activity, R.style.DialogTransparent);

        View view = activity.getLayoutInflater().inflate(R.layout.fragment_poll_added_matches, null);

        Button btn_close = (Button) view.findViewById(R.id.btn_close);
        SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.avatar);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView nick = (TextView) view.findViewById(R.id.nick);

        // The avatar URL is built by the config from currentNick, the same value shown in the nick
        // field.
        avatar.setImageURI(Uri.parse(activity.appController.config.buildAvatarUrl(activity.currentNick)));

        nick.setText(activity.currentNick);
        name.setText(activity.userName);

        dialogBuilder.setView(view);
        // Because the dialog is not cancelable, back presses and outside taps do not close it, so
        // btn_close is the only way out.
        dialogBuilder.setCancelable(false);

        // Any exception from show or from attaching the listener is swallowed, leaving no dialog
        // and the loading view hidden.
        try {

            // The dialog returned by show is held final so the close listener can dismiss it. The
            // listener is attached after show, on a button inflated above.
            final AlertDialog dialog = dialogBuilder.show();

            btn_close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    dialog.dismiss();
                    activity.loadingView.setVisibility(View.VISIBLE);
                    activity.errorView.setVisibility(View.GONE);
                    // Each close raises the count by one through the static setter, for example
                    // from 2 to 3.
                    MatchesActivity.setAttemptCount(activity, activity.attemptCount + 1);
                }
            });

        } catch (Exception e) {}
    }
}
