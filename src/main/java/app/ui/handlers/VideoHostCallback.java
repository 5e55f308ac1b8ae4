package app.ui.handlers;

import java.io.File;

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

	/** The progress shows on the screen (VideoProgressRunnable). */
	@Override
	public void onProgress(boolean recovering, String name, int percent)
	{
		activity.runOnUiThread(new VideoProgressRunnable(this, recovering, name, percent));
	}

	/** The result shows, and the sender is answered (TransferResultTask). */
	@Override
	public void onFinished(File file, boolean success)
	{
		activity.runOnUiThread(new TransferResultTask(this, file, success));
	}
}
