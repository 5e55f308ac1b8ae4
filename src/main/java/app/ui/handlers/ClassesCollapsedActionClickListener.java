/*
 * Passes clicks on the collapsed action view to ClassesActivity's static action handler, using the
 * activity stored at construction.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.ClassesActivity;

public class ClassesCollapsedActionClickListener implements View.OnClickListener {
    /**
     * Given to the static handler on every click.
     */
    public final ClassesActivity activity;

    public void onClick(View view) {
        // Same handling as ClassesActionClickListener, through ClassesActivity.handleActionClick.
        ClassesActivity.handleActionClick(activity);
    }

    public ClassesCollapsedActionClickListener (ClassesActivity activity) {
		this.activity = activity;
    }
}
