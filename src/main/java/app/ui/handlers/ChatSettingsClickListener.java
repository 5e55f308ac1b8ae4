/*
 * Closes the profile navigation menu through its static close helper, then starts the chat
 * settings activity with an explicit intent built from the menu's stored context; no extras are
 * passed.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.ChatSettingsActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class ChatSettingsClickListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public ChatSettingsClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        ProfileNavigationMenu.close(this.menu);
        Intent intent = new Intent(this.menu.context, ChatSettingsActivity.class);
        this.menu.context.startActivity(intent);
    }
}
