package app.core.shared.data;

import android.content.Context;

/**
 * Told when the server refuses the saved credentials, so that the screen that made it can say so.
 */
public abstract class AuthCallback {

    public final Context context;

    public AuthCallback(Context context) {
        this.context = context;
    }

    public abstract void onAuthFailure();
}
