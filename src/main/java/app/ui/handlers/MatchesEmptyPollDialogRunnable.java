/*
 * Hides the loading view and shows a non-cancelable dialog built from the empty-matches layout.
 * Its close button finishes the whole activity. Nothing happens when the activity is already
 * finishing.
 */
package app.ui.handlers;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MatchesActivity;

public class MatchesEmptyPollDialogRunnable implements Runnable {

    public final MatchesActivity activity;

    public MatchesEmptyPollDialogRunnable(MatchesActivity activity) {

        this.activity = activity;
    }

    @Override
    public void run() {

        if (activity.isFinishing()) {

            return;
        }

        activity.loadingView.setVisibility(View.GONE);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                activity, R.style.DialogTransparent);

        View view = activity.getLayoutInflater().inflate(R.layout.fragment_poll_empty_matches, null);

        Button btn_close = (Button) view.findViewById(R.id.btn_close);

        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        try {

            dialogBuilder.show();

            btn_close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The close button finishes the activity rather than dismissing the dialog, so
                    // the user leaves the screen instead of retrying.
                    activity.finish();
                }
            });

        } catch (Exception e) {}
    }
}
