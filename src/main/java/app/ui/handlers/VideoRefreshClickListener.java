/*
 * Click handler that passes each click straight to the held MyVideoActivity's refresh().
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyVideoActivity;

public class VideoRefreshClickListener implements View.OnClickListener
{
	public final MyVideoActivity activity;

	public VideoRefreshClickListener(MyVideoActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.refresh();
	}
}
