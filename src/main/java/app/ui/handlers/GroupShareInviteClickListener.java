package app.ui.handlers;

import android.view.View;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * This class is a click listener for the "Share Invite" button in the MyGroupProfileActivity.
 *
 * It builds the invite message from the group URL and the group's invite code, shares it
 * through the AppController and then finishes the activity.
 */
public class GroupShareInviteClickListener implements View.OnClickListener {

    public final MyGroupProfileActivity.GroupProfileAdapter parent;

    public GroupShareInviteClickListener(MyGroupProfileActivity.GroupProfileAdapter holder) {

        parent = holder;
    }

    @Override
    public void onClick(View v) {

        // The share text is group_share_invite_message, formatted with group_url followed directly
        // by the group's invite code.
        parent.activity.appController.shareText(
                parent.activity,
                String.format(
                parent.activity.getString(R.string.group_share_invite_message),
                parent.activity.getString(R.string.group_url)
                        .concat(parent.activity.groupInfo.getInviteCode())));

        // The activity finishes as soon as the share is requested.
        parent.activity.finish();
    }
}
