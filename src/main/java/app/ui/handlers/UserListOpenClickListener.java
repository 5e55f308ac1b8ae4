/*
 * Closes the profile menu and opens MyUserListActivity from the menu's context.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class UserListOpenClickListener implements View.OnClickListener {
    public final ProfileNavigationMenu menu;

    public void onClick(View view) {
        ProfileNavigationMenu.close(menu);

        Intent intent = new Intent(menu.context, MyUserListActivity.class);
        // The list type goes to MyUserListActivity as the integer extra EXTRA_TYPE, set to 0.
        intent.putExtra("EXTRA_TYPE", 0);
        menu.context.startActivity(intent);
    }

    public UserListOpenClickListener (ProfileNavigationMenu menu) {
        this.menu = menu;
    }
}
