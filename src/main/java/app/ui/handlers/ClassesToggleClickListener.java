/*
 * Toggles the classes screen's top view on each click. While topVisible is false,
 * showTopView(false) brings it in; otherwise resetLayout restores the normal layout.
 */
package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.ClassesActivity;

public class ClassesToggleClickListener implements View.OnClickListener {

    public final ClassesActivity activity;

    public ClassesToggleClickListener(ClassesActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        if (!activity.topVisible) {

            activity.showTopView(false);

        } else {

            activity.resetLayout();
        }
    }
}
