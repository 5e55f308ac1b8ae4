package app.ui.handlers;

import tv.ip.my.activities.ProfileNavigationMenu;

public class ProfileMenuResetTask implements Runnable {
    public final ProfileNavigationMenu menu;
    /**
     * Zeroes the menu's tap counter and cancels any pending resetRunnable.
     */
    public void run() {
        menu.tapCount = 0;
        menu.handler.removeCallbacks(menu.resetRunnable);
    }

    public ProfileMenuResetTask (ProfileNavigationMenu menu) {
		this.menu = menu;
    }
}
