package app.ui.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import tv.ip.aulaam.R;
import tv.ip.my.activities.ProfileNavigationMenu;

/**
 * This class handles the logout click listener in the profile navigation menu.
 *
 * This listener will be triggered when the user clicks on the logout button in the profile navigation menu.
 * It will display a confirmation dialog to the user, and confirm the logout if the user clicks the positive button.
 * If the user clicks the negative button, the dialog will be dismissed.
 *
 */
public class LogoutClickListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public LogoutClickListener(ProfileNavigationMenu menu) {

        this.menu = menu;
    }

    @Override
    public void onClick(View v) {

        // The menu is closed before the confirmation dialog appears.
        ProfileNavigationMenu.close(menu);

        // The shown dialog is kept in menu.logoutDialog. Each click replaces the previous
        // reference.
        menu.logoutDialog = new AlertDialog.Builder(menu.context)
                .setTitle(R.string.logout_dialog_title)
                .setMessage(R.string.logout_dialog_message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Logout is requested only on confirm, with both flags false.
                        menu.controller.apiClient.logout(false, false);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    // Cancel adds nothing beyond the dialog's own dismissal.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // LOGOUT ACTION CANCELED
                    }
                })
                .show();
    }
}
