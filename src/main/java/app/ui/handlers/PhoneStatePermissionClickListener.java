/*
 * Asks for the phone-state permission again from the profile menu. It closes the menu, clears the
 * stored DISABLE_PHONE_STATE_PERMISSION setting and sets phoneStateRequested on the controller. It
 * then adds a PhoneStateFragment over the activity's root view.
 */
package app.ui.handlers;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.chat.room.PhoneStateFragment;
import app.chat.client.db.ApiHelper;
import tv.ip.aulaam.R;
import tv.ip.my.activities.ProfileNavigationMenu;

public class PhoneStatePermissionClickListener implements View.OnClickListener {
    public final ProfileNavigationMenu menu;

    public void onClick(View view) {
        ProfileNavigationMenu.close(menu);
        ApiHelper.ChatSettings.removeValue("DISABLE_PHONE_STATE_PERMISSION");
        menu.controller.phoneStateRequested = true;
        // menu.context must be an AppCompatActivity, or this cast throws. If the back stack has
        // entries, only the top one is popped before the new fragment is added.
        if (((AppCompatActivity) menu.context).getSupportFragmentManager()
                .getBackStackEntryCount() > 0) {
            ((AppCompatActivity) menu.context).getSupportFragmentManager().popBackStack();
        }

        FragmentManager fragmentManager = ((AppCompatActivity) menu.context).getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.add(R.id.root,  new PhoneStateFragment());
        // The named back-stack entry lets the Back button remove the fragment again.
        transaction.addToBackStack("phone_state_fragment");
        transaction.commit();
    }

    public PhoneStatePermissionClickListener (ProfileNavigationMenu menu) {
		this.menu = menu;
    }
}
