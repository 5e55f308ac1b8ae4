/*
 * Counts taps on a ProfileNavigationMenu and reveals its hidden panel once the count reaches ten,
 * using the counter, handler and resetRunnable held by the menu.
 */
package app.ui.handlers;

import android.view.View;

import app.engine.EngineHolder;
import java.util.Objects;
import tv.ip.my.activities.ProfileNavigationMenu;

public class ProfileMenuTapListener implements View.OnClickListener {

    /**
     * Gerencia a exibição do painel oculto através de cliques sequenciais rápidos.
     */
    @Override
    public void onClick(View v) {
        if (menu.tapCount == 0) {
            // Only the first tap of a series schedules resetRunnable, so the 5000 ms window runs
            // from that tap and later taps do not extend it.
            menu.handler.postDelayed(menu.resetRunnable, 5000);
        }
        menu.tapCount++;

        if (menu.tapCount >= 10) {
            menu.hiddenPanel.setVisibility(View.VISIBLE);

            Objects.requireNonNull(EngineHolder.get());

            // Clearing the count and the pending resetRunnable makes the next tap start a new
            // series.
            menu.tapCount = 0;
            menu.handler.removeCallbacks(menu.resetRunnable);
        }
    }

    public final ProfileNavigationMenu menu;

    public ProfileMenuTapListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }
}
