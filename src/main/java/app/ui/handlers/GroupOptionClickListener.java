package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * This class implements a click listener for group options.
 */
public class GroupOptionClickListener implements View.OnClickListener {

    public final MyGroupProfileActivity.GroupProfileAdapter parent;

    public GroupOptionClickListener(MyGroupProfileActivity.GroupProfileAdapter holder) {

        parent = holder;
    }

    @Override
    public void onClick(View v) {

        // Every click opens the same options (OPTIONS_DIALOG) on the holder's activity.
        parent.activity.showOptions(MyGroupProfileActivity.OPTIONS_DIALOG);
    }
}
