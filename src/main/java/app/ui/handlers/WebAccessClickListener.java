/*
 * A menu entry click handler that first closes the profile navigation menu, then launches the web
 * access screen from the menu's context with an explicit intent.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.ProfileNavigationMenu;
import tv.ip.my.activities.WebAccessActivity;

public class WebAccessClickListener implements View.OnClickListener {
  public final ProfileNavigationMenu menu;
  public WebAccessClickListener(ProfileNavigationMenu menu) {
    this.menu = menu;
  }
  @Override
  public void onClick(View v) {
    ProfileNavigationMenu.close(menu);
    Intent i = new Intent(menu.context, WebAccessActivity.class);
    menu.context.startActivity(i);
  }
}
