package app.controller;

/** Told of changes in the channel's call (AppController.addCallback). */
public abstract class CallListener {

    /** What the user receives changed: the audio, the video. */
    public abstract void onStateChanged(boolean audio, boolean video);

    public abstract void onNameChanged(String name);
}
