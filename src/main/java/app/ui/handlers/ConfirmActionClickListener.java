package app.ui.handlers;

import android.content.DialogInterface;

public class ConfirmActionClickListener implements DialogInterface.OnClickListener {
    public final BaseWebViewActivity host;
    public final String url;
    public final boolean closeActivityAfter;
    public final String mimeType;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Closes the dialog, then has the host open the URL outside the app (closing itself when
        // asked to), with the MIME type captured at construction.
        dialog.dismiss();
        host.openInExternalApp(url, closeActivityAfter, mimeType);
    }

    public ConfirmActionClickListener(BaseWebViewActivity host, String url, boolean closeActivityAfter, String mimeType) {
        this.host = host;
        this.url = url;
        this.closeActivityAfter = closeActivityAfter;
        this.mimeType = mimeType;
    }
}
