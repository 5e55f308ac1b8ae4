/*
 * When the save button of the auto-download dialog is pressed, this copies the captured selection
 * into one of four AppConfig fields, chosen by the target's ordinal. It also writes that copy to
 * chat settings under a matching key, as words separated by spaces. It then refreshes the settings
 * screen and closes the dialog. The array is read only at click time, so edits made to it while
 * the dialog is open are what get saved.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import java.util.Locale;

import app.controller.AppConfig;
import app.controller.AppConfig.AutoDownloadType;
import app.chat.client.db.ApiHelper;
import tv.ip.my.activities.ChatSettingsActivity;

public class AutoDownloadSaveClickListener implements DialogInterface.OnClickListener {
    public final ChatSettingsActivity activity;
    public final AutoDownloadType target;
    /**
     * One flag per dialog option, in option order.
     */
    public final boolean[] checked;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppConfig config = activity.controller.config;

        // The clone keeps the stored config apart from this array, so later toggles on it don't
        // change saved settings until the next save.
        boolean[] values = checked.clone();
        String prefKey = "";
        String out = "";

        // Store the selection in the matching setting, then pick its preference key
        switch (target.ordinal()) {
            case 0:
                config.chatWifiAutoDownload = values;
                prefKey = "auto_download_chat_wifi_key";
                break;
            case 1:
                config.chatMobileAutoDownload = values;
                prefKey = "auto_download_chat_mobile_key";
                break;
            case 2:
                config.channelWifiAutoDownload = values;
                prefKey = "auto_download_channel_wifi_v3_key";
                break;
            case 3:
                config.channelMobileAutoDownload = values;
                prefKey = "auto_download_channel_mobile_v2_key";
                break;
            // Any other ordinal stores nothing and leaves prefKey empty, so nothing is written,
            // but the views still refresh and the dialog still closes.
            default:
                break;
        }

        if (!prefKey.isEmpty()) {
            for (boolean each : values) {
                // Example: {true, false, true} builds "true false true " here, and the trim below
                // turns it into "true false true". An empty array saves "".
                out += String.format(Locale.ENGLISH, "%b ", each);
            }
            out = out.trim();

            ApiHelper.ChatSettings.putValue(prefKey, out);
        }

        activity.refreshViews();

        dialog.dismiss();
    }

    public AutoDownloadSaveClickListener (ChatSettingsActivity activity, AutoDownloadType downloadType, boolean[] widgetChecked) {
        this.activity = activity;
        this.target = downloadType;
        this.checked = widgetChecked;
    }
}
