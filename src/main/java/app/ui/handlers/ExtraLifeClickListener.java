/*
 * Closes the profile navigation menu, then starts GetExtraLifeActivity from the menu's context.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.GetExtraLifeActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class ExtraLifeClickListener implements View.OnClickListener {
    public final ProfileNavigationMenu menu;

    public ExtraLifeClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    public void onClick(View view) {
        ProfileNavigationMenu.close(menu);
        Intent intent = new Intent(menu.context, GetExtraLifeActivity.class);
        menu.context.startActivity(intent);
    }
}
