/*
 * Gets a glass-device session: onCreate binds the message, placeholder, QR image and progress
 * views, then asks the API client to create a session at once, handing it a GlassSessionCallback
 * built on this activity. The views and hideProgress are public so that callback can fill in the
 * result and clear the progress view.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.handlers.GlassSessionCallback;
import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/** Asks the server for a new glass-device login; GlassSessionCallback shows it as a QR code for the glass to read. */
public class CreateGlassSessionActivity extends BaseActivity {

    public TextView messageView;
    public View placeholderView;
    public ImageView qrCodeView;
    View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glass_session);
        setTitle(R.string.glass_session);
        messageView = findViewById(R.id.glass_message);
        placeholderView = findViewById(R.id.glass_placeholder);
        qrCodeView = findViewById(R.id.glass_qr_code);
        progress = findViewById(R.id.glass_progress);
        controller.apiClient.createGlassSession(new GlassSessionCallback(this));
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }
}
