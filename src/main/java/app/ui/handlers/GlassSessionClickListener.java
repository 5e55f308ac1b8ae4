/*
 * A menu entry click handler that closes the profile navigation menu through its static close
 * helper, then starts the glass-session creation screen from the menu's context.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.CreateGlassSessionActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class GlassSessionClickListener implements View.OnClickListener {
  public final ProfileNavigationMenu menu;
  public GlassSessionClickListener(ProfileNavigationMenu menu) {
    this.menu = menu;
  }
  @Override
  public void onClick(View v) {
    ProfileNavigationMenu.close(menu);
    Intent intent = new Intent(menu.context, CreateGlassSessionActivity.class);
    menu.context.startActivity(intent);
  }
}
