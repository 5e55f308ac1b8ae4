package app.ui.handlers;

import android.view.View;

import app.chat.room.PhoneStateFragment;
import app.chat.client.db.ApiHelper;
import tv.ip.aulaam.R;
import tv.ip.my.activities.ProfileNavigationMenu;

public class PhoneStatePermissionClickListener implements View.OnClickListener {
    public final ProfileNavigationMenu menu;

    public void onClick(View view) {
        ProfileNavigationMenu.closeMenu(menu);
        // Drops the stored DISABLE_PHONE_STATE_PERMISSION value and sets phoneStateRequested
        // before the fragment is shown.
        ApiHelper.ChatSettings.removeValue("DISABLE_PHONE_STATE_PERMISSION");
        menu.controller.phoneStateRequested = true;
        // menu.context is cast to the activity type each time; any other context makes this click
        // throw.
        if (((b.b.c.k) menu.context).getSupportFragmentManager()
                .J() > 0) {
            ((b.b.c.k) menu.context).getSupportFragmentManager().X();
        }

        b.l.b.c0 fragmentManager = ((b.b.c.k) menu.context).getSupportFragmentManager();
        b.l.b.a_2 transaction = new b.l.b.a_2(fragmentManager);

        transaction.b(R.id.root,  new PhoneStateFragment());
        transaction.d("phone_state_fragment");
        transaction.f();
    }

    public PhoneStatePermissionClickListener (ProfileNavigationMenu menu) {
		this.menu = menu;
    }
}
