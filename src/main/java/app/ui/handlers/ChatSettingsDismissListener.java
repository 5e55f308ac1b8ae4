/*
 * Only closes the dialog on a button press, saving nothing. The activity argument is not kept.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.ChatSettingsActivity;

public class ChatSettingsDismissListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public ChatSettingsDismissListener(ChatSettingsActivity activity) {

    }
}
