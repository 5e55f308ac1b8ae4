package app.ui.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.io.File;
import java.util.Locale;

import tv.ip.aulaam.R;

public class TransferResultTask implements Runnable
{
    public final File file;
    public final boolean success;
    public final VideoHostCallback host;

    @Override
    public void run()
    {
        host.activity.transferProgressView.setVisibility(View.GONE);

        String message = "A transferência do arquivo " + file.getName();
        if (success)
        {
            message += " foi concluída com sucesso. O arquivo encontra-se na pasta Downloads.";
        }
        else
        {
            message += " falhou ou foi cancelada pelo transmissor.";
        }

        host.activity.transferDialog = new AlertDialog.Builder(host.activity)
                .setTitle("Transferência de arquivo")
                .setMessage(message)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        try {
            if (!host.activity.isFinishing())
            {
                host.activity.transferDialog.show();
            }
        }
        catch ( Exception e){ e.printStackTrace();}

        // Tell the sender how the transfer ended
        if(success) {
            host.activity.controller.sendChatLine(String.format(Locale.ENGLISH, "FTPENDRCV\u0001%s", host.activity.fileTransferId), host.activity.fileTransferSender, false);
        }
        else{
            host.activity.controller.sendChatLine(String.format(Locale.ENGLISH, "FTPCANCELRCV\u0001%s", host.activity.fileTransferId), host.activity.fileTransferSender, false);
        }

    }

    public TransferResultTask(VideoHostCallback host, File file, boolean success) {
        this.host = host;
        this.file = file;
        this.success = success;
    }
}
