/*
 * Closes the profile navigation menu, then opens the user list activity from the menu's stored
 * context with an explicit intent.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class ProfileUserListClickListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public ProfileUserListClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        ProfileNavigationMenu.close(this.menu);
        Intent intent = new Intent(menu.context, MyUserListActivity.class);
        // This item always passes EXTRA_TYPE as the int 1.
        intent.putExtra("EXTRA_TYPE", 1);
        menu.context.startActivity(intent);
    }
}
