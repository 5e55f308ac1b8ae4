/*
 * Click handler that shows or hides the expanded section of one group member row, kept through its
 * view holder.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupMemberToggleListener implements View.OnClickListener
{
    public final MyGroupProfileActivity.GroupMemberViewHolder viewHolder;

    public GroupMemberToggleListener(MyGroupProfileActivity.GroupProfileAdapter holder, MyGroupProfileActivity.GroupMemberViewHolder viewHolder)
    {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v)
    {
        // Any state other than VISIBLE, including INVISIBLE, counts as collapsed, so the click
        // shows the section.
        if (viewHolder.expandedView.getVisibility() == View.VISIBLE)
        {
            viewHolder.expandedView.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.expandedView.setVisibility(View.VISIBLE);
        }
    }
}
