/*
 * Shows an error dialog titled with the app name on the given registration activity when
 * authentication fails; the context goes to the base AuthCallback.
 */
package tv.ip.my.activities;

import android.content.Context;

import app.core.shared.data.AuthCallback;

import tv.ip.aulaam.R;

public class AuthFailureCallback extends AuthCallback {

    public final CustomRegistrationActivity activity;

    public AuthFailureCallback(final CustomRegistrationActivity activity, final Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onAuthFailure() {
        activity.showErrorDialog(activity.getString(R.string.app_name), "Falha na autenticação");
    }
}
