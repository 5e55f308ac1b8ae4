package app.ui.handlers;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Listener que copia o estado marcado do item para a atividade.
 */
public class GroupCheckListener implements View.OnClickListener {
    /**
     * Copies the row's current checked state into the activity's single flag on each click, so the
     * last clicked row wins.
     */
    @Override
    public void onClick(View v) {
        // Atualiza o estado marcado na atividade
        adapter.activity.checked = holder.box.isChecked();
    }

    public final MyGroupProfileActivity.OptionViewHolder holder;
    public final MyGroupProfileActivity.OptionsAdapter adapter;

    public GroupCheckListener(MyGroupProfileActivity.OptionsAdapter adapter, MyGroupProfileActivity.OptionViewHolder dataHolder) {
        this.adapter = adapter;
        this.holder = dataHolder;
    }
}
