package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Listener que chama deleteGroup na atividade de perfil do grupo.
 */
public class GroupProfileResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // Each click resets the activity's profile through the static helper, with null as the
        // second argument.
        MyGroupProfileActivity.deleteGroup(outer.activity, null);
    }

    public final MyGroupProfileActivity.OptionsAdapter outer;

    public GroupProfileResetListener(MyGroupProfileActivity.OptionsAdapter adapter) {
        this.outer = adapter;
    }
}
