package platform.client.common.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.controller.AppController;
import platform.client.common.control.ConnectionListener;
import platform.client.common.util.AppLog;
import platform.client.common.util.Event;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

/**
 * The base of the app's screens: the controller, whether the screen is in front, its dialog, and
 * the connection listener that takes the engine's and chat service's events while the screen is
 * in front (AppController.connectionListener).
 */
public class BaseActivity extends AppCompatActivity {

    public AppController controller = AppController.instance;
    /** Between onResume and onPause. */
    public boolean resumed;
    /** The dialog the screen shows, if any. */
    public AlertDialog alertDialog;
    /** This screen's listener, made by {@link #createConnectionListener()}. */
    public ConnectionListener connectionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionListener = createConnectionListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        controller.connectionListener = connectionListener;
        refreshConnectionUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (controller.connectionListener == connectionListener) {
            controller.connectionListener = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    /** The listener for this screen's events; screens override it for the events they show. */
    public ConnectionListener createConnectionListener() {
        return new ConnectionListener(this) {
        };
    }

    /**
     * What every screen does with an event: notes it in the app's log, refreshes the friends when
     * relations arrive, and hands it to the listener's onNotification.
     */
    public void handleEvent(Event event) {
        AppLog.add("D", "Event", event.type + (event.room != null ? " " + event.room : "") + (event.text != null ? " " + event.text : ""));
        if (event.type == Event.Type.NOTIFICATION_GET_USER_RELATIONS_FROM) {
            onFriendsRefresh();
        }
        if (connectionListener != null) {
            connectionListener.onNotification(event);
        }
    }

    /**
     * Shows whether the engine is connected: "connecting" as the bar's subtitle until it is. A
     * subtitle the screen set itself (the help page's host) stays.
     */
    public void refreshConnectionUi() {
        ActionBar bar = getSupportActionBar();
        String connecting = getString(R.string.connecting);
        if (bar != null && (bar.getSubtitle() == null || connecting.contentEquals(bar.getSubtitle()))) {
            bar.setSubtitle(controller.audioEnabled ? null : connecting);
        }
    }

    /** The engine's login answer: a refusal, or a welcome text, is shown when asked to. */
    public void onLoginResult(boolean status, boolean welcomeMessage, String message, boolean showDialog) {
        if (!status) {
            AppLog.add("W", "Login", String.valueOf(message));
        }
        if (showDialog && message != null && !message.isEmpty() && (!status || welcomeMessage) && !isBusy()) {
            alertDialog = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /** Opens the live channel. */
    public void enterChannel(String channelId) {
        controller.channelId = channelId;
        Intent intent = new Intent(this, MyVideoActivity.class);
        intent.putExtra("EXTRA_CHANNEL", channelId);
        startActivity(intent);
    }

    /** Asks for the permissions (those already held are not asked again) and tells the listener. */
    public void requestPermissions(PermissionListener listener, String... permissions) {
        new Permission(this).setPermissionListener(listener).setPermissions(permissions).check();
    }

    /** The same as {@link #requestPermissions(PermissionListener, String...)}. */
    public void checkPermissions(PermissionListener listener, String... permissions) {
        requestPermissions(listener, permissions);
    }

    public boolean isFinishingOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    /** The screen cannot take more on top now: it is closing, or its dialog is showing. */
    public boolean isBusy() {
        return isFinishingOrDestroyed() || (alertDialog != null && alertDialog.isShowing());
    }

    /** Closes what lies over the screen: its dialog and the overlay fragments. */
    public void closeOverlays() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /** The channel list tells its screen it is there; the main screen keeps it. */
    public void onChannelsFragmentAttached(MyMainActivity.TabListener fragment) {
    }

    /** The friends' relations changed; the main screen refreshes its people list. */
    public void onFriendsRefresh() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
