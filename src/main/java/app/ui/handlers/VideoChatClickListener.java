/*
 * Opens the conversation list from the video screen, unless the config is in guest mode. It then
 * colors the inbox icon white and the conversation icon with the toolbar button color.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import app.controller.AppController;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyVideoActivity;

public class VideoChatClickListener implements View.OnClickListener {

    public final MyVideoActivity activity;

    public VideoChatClickListener(MyVideoActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        // In guest mode the click returns before starting anything, so no screen opens and both
        // icons keep their colors.
        if (activity.appController.config.guestMode) {

            return;
        }

        // The activity is named by a string, so a rename is only noticed when startActivity runs.
        Intent intent = new Intent().setClassName(activity, "tv.ip.my.activities.MyConversationListActivity");
        activity.startActivity(intent);

        activity.inboxIcon.setColorFilter(AppController.getColorCompat(activity, R.color.white));
        activity.conversationIcon.setColorFilter(
                AppController.getColorCompat(activity, R.color.tool_bar_button_color));
    }
}
