/*
 * Opens the conversation list screen from the classes screen, looking it up by class name. It then
 * recolors the toolbar icons: the conversation icon takes the toolbar button color and the inbox
 * icon turns white.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import app.controller.AppController;
import tv.ip.aulaam.R;
import tv.ip.my.activities.ClassesActivity;

public class ClassesConversationClickListener implements View.OnClickListener {

    public final ClassesActivity activity;

    public ClassesConversationClickListener(ClassesActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        // The target is named by a string rather than a class literal, so renaming or moving that
        // activity is not caught at compile time.
        Intent intent = new Intent().setClassName(activity, "tv.ip.my.activities.MyConversationListActivity");

        activity.startActivity(intent);

        activity.conversationIcon.setColorFilter(
                AppController.getColorCompat(activity, R.color.tool_bar_button_color));
        activity.inboxIcon.setColorFilter(AppController.getColorCompat(activity, R.color.white));
    }
}
