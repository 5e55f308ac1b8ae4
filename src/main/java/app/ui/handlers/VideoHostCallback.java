package app.ui.handlers;

import app.controller.transfer.HostCallback;
import tv.ip.my.activities.MyVideoActivity;

public class VideoHostCallback implements HostCallback
{
	/**
	 * Gives transfer tasks access to the activity's views and controller.
	 */
	public final MyVideoActivity activity;

	public VideoHostCallback(MyVideoActivity activity)
	{
		this.activity = activity;
	}
}
