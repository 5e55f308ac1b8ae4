/*
 * Click handler that passes each click straight to the held ClassesActivity's refresh().
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.ClassesActivity;

public class ClassesRefreshClickListener implements View.OnClickListener
{
	public final ClassesActivity activity;

	public ClassesRefreshClickListener(ClassesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.refresh();
	}
}
