package tv.ip.myheart;

/**
 * STAND-IN for the maker's native audio/video/call engine (the JNI bridge to its native library),
 * which cannot be had here. It sends and receives no SIP, audio or video traffic: it keeps the
 * state the app hands it (the SIP server and account, the published presence, a private call's
 * audio with its mute and loudspeaker) and reports that state back, so the app's own logic around
 * the engine runs.
 */
public class MyHeartJni {

    /** Platform flag: 0 when the engine is present on this device, 1 when it is missing. */
    public static int b = 0;

    /** The engine's version, shown in About. */
    public static String c = "stand-in 1.0";

    private String host;
    private int port;
    private String user;
    private String password;
    private boolean present;

    /** Sets the SIP server and the account; returns whether the engine has all it needs to register. */
    public synchronized boolean setAccount(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        return canRegister();
    }

    /** Publishes the user's presence; returns the presence published (none while it cannot register). */
    public synchronized boolean setPresence(boolean present) {
        this.present = present && canRegister();
        return this.present;
    }

    private boolean canRegister() {
        return host != null && !host.isEmpty() && port > 0 && user != null && password != null;
    }

    private String transmitting;

    /** Starts (or stops) sending the user's camera; returns the user sending now (null for none). */
    public synchronized String setTransmission(String nick, boolean on) {
        transmitting = on && canRegister() ? nick : null;
        return transmitting;
    }

    private boolean inCall;
    private boolean muted;
    private boolean speaker;

    /** Starts or ends a private call's audio; its loudspeaker ends with it. Returns whether a call runs. */
    public synchronized boolean setCall(boolean on) {
        inCall = on;
        speaker = speaker && on;
        return inCall;
    }

    /** Mutes (or unmutes) the microphone; returns whether it is muted. */
    public synchronized boolean setMuted(boolean muted) {
        this.muted = muted;
        return this.muted;
    }

    /** Sends the call's audio to the loudspeaker (only while a call runs); returns whether it does. */
    public synchronized boolean setSpeaker(boolean on) {
        speaker = on && inCall;
        return speaker;
    }
}
