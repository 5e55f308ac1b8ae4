package app.controller.transfer;

/** The screen a file sent over the chat is received on; the receiver posts its progress and result there. */
public interface HostCallback {
}
