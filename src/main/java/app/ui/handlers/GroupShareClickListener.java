/*
 * Passes the adapter's activity and its groupId to the static MyGroupProfileActivity.shareGroup.
 * The groupId is read at click time, not at construction.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupShareClickListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupProfileAdapter owner;

    public GroupShareClickListener(MyGroupProfileActivity.GroupProfileAdapter owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        MyGroupProfileActivity activity = owner.activity;
        MyGroupProfileActivity.shareGroup(activity, activity.groupId);
    }
}
