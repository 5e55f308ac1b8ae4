/*
 * Closes the dialog and, if built with finish set to true, also finishes the host activity.
 */
package app.ui.handlers;

import android.content.DialogInterface;

public class FinishDialogClickListener implements DialogInterface.OnClickListener {
    public final BaseWebViewActivity host;
    public final boolean finishIt;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before the host finishes.
        dialog.dismiss();

        if (finishIt) {
            host.finish();
        }
    }

    public FinishDialogClickListener(BaseWebViewActivity host, boolean finish) {
        this.host = host;
        this.finishIt = finish;
    }
}
