/*
 * Lists four auto-download settings, one row per AutoDownloadType, each titled from TITLES and
 * summarised by the media kinds whose saved flag is set. Tapping a row opens a multi-choice dialog
 * over a copy of that type's flags, and the handler classes deal with ticks, saving and cancel.
 * refreshViews redraws the rows, which read the flags from the config again.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.controller.AppConfig;
import app.controller.AppConfig.AutoDownloadType;
import app.ui.handlers.AutoDownloadSaveClickListener;
import app.ui.handlers.ChatSettingsCheckedListener;
import app.ui.handlers.ChatSettingsDismissListener;
import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/**
 * The chat settings: which media kinds download by themselves, in chats and in channels, on Wi-Fi
 * and on mobile data. A row opens the choice of kinds; AutoDownloadSaveClickListener saves it.
 */
public class ChatSettingsActivity extends BaseActivity {

    /**
     * Indexed by AutoDownloadType ordinal for both row and dialog titles; row position equals
     * ordinal because the adapter holds values() in declaration order, so this array must follow
     * that order.
     */
    static final int[] TITLES = {R.string.auto_download_chat_wifi, R.string.auto_download_chat_mobile,
            R.string.auto_download_channel_wifi, R.string.auto_download_channel_mobile};

    public ListView listView;
    ArrayAdapter<AutoDownloadType> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        setTitle(R.string.chat_settings);
        findViewById(R.id.empty_list_view).setVisibility(View.GONE);
        // The base adapter first writes each item's toString into text1, and getView overwrites it
        // at once with the title and puts the summary in text2.
        adapter = new ArrayAdapter<AutoDownloadType>(this, android.R.layout.simple_list_item_2, android.R.id.text1, AutoDownloadType.values()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(TITLES[position]);
                ((TextView) row.findViewById(android.R.id.text2)).setText(summary(getItem(position)));
                return row;
            }
        };
        listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(adapter.getItem(position));
            }
        });
    }

    /** The saved choice of this type: one flag per media kind (R.array.auto_download_media). */
    boolean[] flags(AutoDownloadType type) {
        AppConfig config = controller.config;
        // The ordinal picks the entry, so this order must match the enum's too. The array returned
        // is the config's own object, not a copy, so writing into it would change the setting
        // directly.
        return new boolean[][]{config.chatWifiAutoDownload, config.chatMobileAutoDownload,
                config.channelWifiAutoDownload, config.channelMobileAutoDownload}[type.ordinal()];
    }

    /** The chosen kinds, e.g. "Imagens, Áudios". */
    String summary(AutoDownloadType type) {
        String[] kinds = getResources().getStringArray(R.array.auto_download_media);
        boolean[] flags = flags(type);
        StringBuilder text = new StringBuilder();
        // Stops at the shorter array, so a flag without a label is skipped. Example: flags {true,
        // false, true} over kinds {A, B, C} gives "A, C".
        for (int i = 0; i < flags.length && i < kinds.length; i++) {
            if (flags[i]) {
                text.append(text.length() > 0 ? ", " : "").append(kinds[i]);
            }
        }
        // No flag set gives the "none" string rather than an empty second line.
        return text.length() > 0 ? text.toString() : getString(R.string.auto_download_none);
    }

    void choose(AutoDownloadType type) {
        // Cloned so ticking boxes changes only the dialog's copy and leaves the config's array as
        // it was; the same copy goes to the checked listener and to the save listener.
        boolean[] checked = flags(type).clone();
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(TITLES[type.ordinal()])
                .setMultiChoiceItems(R.array.auto_download_media, checked, new ChatSettingsCheckedListener(this, checked))
                .setPositiveButton(R.string.save, new AutoDownloadSaveClickListener(this, type, checked))
                .setNegativeButton(R.string.cancel, new ChatSettingsDismissListener(this))
                .show();
    }

    /** Shows the saved choices. */
    public void refreshViews() {
        // Makes the list call getView again for the visible rows, which re-reads each type's flags
        // through summary.
        adapter.notifyDataSetChanged();
    }
}
