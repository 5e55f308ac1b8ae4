package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Listener que chama deleteGroup na atividade de perfil do grupo.
 */
public class GroupDeleteClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // Each click deletes the group through the static helper, with null as the second
        // argument.
        MyGroupProfileActivity.deleteGroup(adapter.activity, null);
    }

    public final MyGroupProfileActivity.OptionsAdapter adapter;

    public GroupDeleteClickListener(MyGroupProfileActivity.OptionsAdapter adapter) {
        this.adapter = adapter;
    }
}
