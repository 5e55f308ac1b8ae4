package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

/**
 * The UserListNavigationClickListener is a class that handles a click on the navigation menu.
 *
 * It closes the navigation menu and starts MyUserListActivity with the list type passed as
 * the EXTRA_TYPE extra of the intent.
 */
public class UserListNavigationClickListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public UserListNavigationClickListener(ProfileNavigationMenu menu) {

        this.menu = menu;
    }

    @Override
    public void onClick(View v) {

        // The menu is closed before the new activity starts.
        ProfileNavigationMenu.close(menu);

        Intent intent = new Intent(menu.context, MyUserListActivity.class);
        // MyUserListActivity receives EXTRA_TYPE as an int, and this listener always sends 2.
        intent.putExtra("EXTRA_TYPE", 2);

        menu.context.startActivity(intent);
    }
}
