/*
 * Asks the system for the permissions named in the intent, answers one request identified by
 * requestId, and posts one Permission.Result on the main-thread dispatcher. If a permission was
 * refused before and a denied message is given, a dialog explains first and the request follows
 * its button. After the system answers, each permission is checked again. If any are still missing
 * and a message is given, a dialog explains the refusal, with an optional button to the app's
 * settings. answer and onDestroy share the answered flag, so the result is posted once whether the
 * user answers or just leaves.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import tv.ip.permission.Permission;
import tv.ip.permission.dispatch.MainThreadDispatcher;

/**
 * The screen that asks the user for the permissions a {@link Permission} request names, explains a
 * refusal (with a way to the app's settings when asked for), and posts the answer on the bus.
 */
public class PermissionActivity extends AppCompatActivity {

    /**
     * The request code passed to requestPermissions; onRequestPermissionsResult does not check it,
     * because this activity makes no other request.
     */
    static final int REQUEST_CODE = 10;

    String[] permissions;
    int requestId;
    /**
     * Set by answer so that onDestroy, which finish leads to, does not post a second result for
     * the same requestId.
     */
    boolean answered;
    public AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        permissions = intent.getStringArrayExtra(Permission.EXTRA_PERMISSIONS);
        // A missing id reads as 0.
        requestId = intent.getIntExtra(Permission.EXTRA_REQUEST_ID, 0);
        // A missing list becomes an empty array, so the loops and requestPermissions below never
        // see null.
        if (permissions == null) {
            permissions = new String[0];
        }
        String message = intent.getStringExtra(Permission.EXTRA_DENIED_MESSAGE);
        boolean refusedBefore = false;
        for (String permission : permissions) {
            // The |= makes refusedBefore true if any one permission needs a rationale. Android
            // reports this for a permission the user refused earlier without choosing not to be
            // asked again.
            refusedBefore |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }
        // Without a denied message there is no text to explain with, so the request goes straight
        // to the system.
        if (refusedBefore && message != null) {
            // asked and refused before: say why first, then ask again
            String confirm = intent.getStringExtra(Permission.EXTRA_RATIONALE_CONFIRM_TEXT);
            dialog = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(confirm != null ? confirm : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            ActivityCompat.requestPermissions(PermissionActivity.this, permissions, REQUEST_CODE);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] requested, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, requested, grantResults);
        // The grant results are not read. Each permission from the intent is checked again, so one
        // that is already held is not reported as denied.
        final ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!Permission.hasPermission(this, permission)) {
                denied.add(permission);
            }
        }
        Intent intent = getIntent();
        String message = intent.getStringExtra(Permission.EXTRA_DENIED_MESSAGE);
        // When nothing is denied, or there is no message to show, the result is posted at once
        // without a dialog.
        if (denied.isEmpty() || message == null) {
            answer(denied);
            return;
        }
        String close = intent.getStringExtra(Permission.EXTRA_DENIED_CLOSE_BUTTON_TEXT);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(close != null ? close : getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(denied);
                    }
                });
        // The settings button appears only when the intent asks for it; otherwise the dialog has
        // just the close button.
        if (intent.getBooleanExtra(Permission.EXTRA_GOTO_SETTING, false)) {
            String settings = intent.getStringExtra(Permission.EXTRA_SETTING_BUTTON_TEXT);
            builder.setPositiveButton(settings != null ? settings : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)));
                    // The result is posted right away with the denied list as it stands, so a
                    // grant made later in the settings screen is not part of it.
                    answer(denied);
                }
            });
        }
        dialog = builder.show();
    }

    void answer(ArrayList<String> denied) {
        answered = true;
        MainThreadDispatcher.getInstance().post(new Permission.Result(requestId, denied));
        finish();
    }

    /** Left without an answer (back): the permissions not held count as refused. */
    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is torn down so its window does not outlive
        // the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
        // If the activity ends before answer ran, for example on back, the permissions still
        // missing are posted as denied so the requester still gets a reply.
        if (!answered) {
            ArrayList<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (!Permission.hasPermission(this, permission)) {
                    denied.add(permission);
                }
            }
            MainThreadDispatcher.getInstance().post(new Permission.Result(requestId, denied));
        }
    }
}
