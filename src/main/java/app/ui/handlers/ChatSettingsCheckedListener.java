/*
 * Copies each tap in a multi-choice dialog into the caller's boolean array, so anyone holding that
 * same array sees the current selection.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import tv.ip.my.activities.ChatSettingsActivity;

public class ChatSettingsCheckedListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checkedItems;

    @Override
    public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
        // The index i is the option's position in the dialog list.
        checkedItems[i] = isChecked;
    }

    public ChatSettingsCheckedListener (ChatSettingsActivity activity, boolean[] widgetChecked) {
        checkedItems = widgetChecked;
    }
}
