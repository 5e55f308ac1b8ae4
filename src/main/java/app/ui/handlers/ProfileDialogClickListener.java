package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.MyProfileActivity;

/**
 * The pressed button is ignored: any click calls setStatus(false, true), then syncs the online box
 * with the connection state.
 */
public class ProfileDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Lida com a resposta do usuário ao diálogo do perfil.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Atualiza o status do serviço e reflete o resultado na caixa de seleção
        activity.controller.config.serverApi.setStatus(false, true);
        activity.appearOnlineBox.setChecked(activity.controller.isConnected());
    }

    public final MyProfileActivity activity;

    public ProfileDialogClickListener(MyProfileActivity targetActivity) {
        this.activity = targetActivity;
    }
}
