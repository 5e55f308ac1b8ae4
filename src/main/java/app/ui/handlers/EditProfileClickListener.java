package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.ProfileActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class EditProfileClickListener implements View.OnClickListener {
    /**
     * Inicia a atividade de edição de perfil do usuário logado.
     */
    @Override
    public void onClick(View v) {
        // The menu closes before the intent is built. The EXTRA_EDIT_PROFILE flag set to
        // true is the only extra passed to ProfileActivity.
        ProfileNavigationMenu.close(this.menu);
        android.content.Intent intent = new android.content.Intent(this.menu.context, ProfileActivity.class);
        intent.putExtra("EXTRA_EDIT_PROFILE", true);
        this.menu.context.startActivity(intent);
    }

    public final ProfileNavigationMenu menu;

    public EditProfileClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }
}
