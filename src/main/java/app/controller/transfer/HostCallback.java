package app.controller.transfer;

import java.io.File;

/** The screen a file sent over the chat is received on; the receiver posts its progress and result there. */
public interface HostCallback {

    /** The part received (percent) of the file (name); recovering: a transfer taken up again. */
    void onProgress(boolean recovering, String name, int percent);

    /** The transfer ended: the file is kept (success), or it failed. */
    void onFinished(File file, boolean success);
}
