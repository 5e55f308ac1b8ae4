/*
 * Closes the profile navigation menu and starts the privacy settings activity from the menu's
 * context, following the same pattern as the chat settings item and passing no intent extras.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyPrivacySettingsActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class PrivacySettingsClickListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public PrivacySettingsClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        ProfileNavigationMenu.close(this.menu);
        Intent intent = new Intent(this.menu.context, MyPrivacySettingsActivity.class);
        this.menu.context.startActivity(intent);
    }
}
