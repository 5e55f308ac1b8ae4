package app.ui.handlers;

import android.content.DialogInterface;

public class ConfirmActionClickListener implements DialogInterface.OnClickListener {
    public final ChatHostActivity host;
    public final String text;
    public final boolean checked;
    public final String extra;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Closes the dialog, then has the host open the URL outside the app (closing itself when
        // asked to), with the MIME type captured at construction.
        dialog.dismiss();
        host.openInExternalApp(text, checked, extra);
    }

    public ConfirmActionClickListener(ChatHostActivity host, String channelName, boolean isChecked, String extra) {
        this.host = host;
        this.text = channelName;
        this.checked = isChecked;
        this.extra = extra;
    }
}
