/*
 * Ties a view click to the ClassesActivity given at construction, which the static action handler
 * receives as its only argument.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.ClassesActivity;

public class ClassesActionClickListener implements View.OnClickListener {
    public final ClassesActivity activity;

    public void onClick(View view) {
        // Delegates to ClassesActivity.handleActionClick, as ClassesCollapsedActionClickListener
        // also does.
        ClassesActivity.handleActionClick(activity);
    }

    public ClassesActionClickListener (ClassesActivity activity) {
		this.activity = activity;
    }
}
