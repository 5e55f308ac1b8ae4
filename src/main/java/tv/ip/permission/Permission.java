/*
 * Collects request options through chained setters, then check splits the permissions into held
 * and missing ones. If none are missing, the listener hears onPermissionGranted synchronously.
 * Otherwise the request takes a fresh id, registers on the main-thread dispatcher and starts the
 * permission screen with the missing permissions and texts as intent extras. onResult accepts only
 * a Result carrying that id, unregisters, and routes to the granted or denied callback.
 */
package tv.ip.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import tv.ip.my.activities.PermissionActivity;
import tv.ip.permission.dispatch.MainThreadDispatcher;

/**
 * Asks for runtime permissions and tells a PermissionListener the outcome. Permissions already
 * granted are reported at once; otherwise the permission screen (PermissionActivity) asks the
 * user and posts the {@link Result} on the main-thread bus, where this request receives it.
 */
public class Permission {

    /**
     * Intent extra keys that the permission screen must read under these same names.
     */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_DENIED_MESSAGE = "denied_message";
    public static final String EXTRA_RATIONALE_CONFIRM_TEXT = "rationale_confirm_text";
    public static final String EXTRA_DENIED_CLOSE_BUTTON_TEXT = "denied_close_button_text";
    public static final String EXTRA_SETTING_BUTTON_TEXT = "setting_button_text";
    public static final String EXTRA_GOTO_SETTING = "goto_setting";
    public static final String EXTRA_REQUEST_ID = "request_id";

    /**
     * A counter shared by every instance in the process. The pre-increment in check makes the
     * first id 1, unlike an instance's starting requestId of 0.
     */
    private static int lastRequestId;

    /** What the permission screen posts when the user has answered: the request, the permissions refused. */
    public static class Result {
        public final int requestId;
        /**
         * Empty when everything was granted; onResult treats an empty list as success.
         */
        public final ArrayList<String> denied;

        public Result(int requestId, ArrayList<String> denied) {
            this.requestId = requestId;
            this.denied = denied;
        }
    }

    private final Context context;
    private int requestId;
    private PermissionListener listener;
    /**
     * Defaults to an empty array, so calling check without setPermissions reports granted at once.
     */
    private String[] permissions = new String[0];
    private boolean gotoSetting;
    private String deniedMessage;
    private String rationaleConfirmText;
    private String deniedCloseButtonText;
    private String settingButtonText;
    /**
     * Can be replaced through setActivityClass with a subclass of the permission screen, which is
     * started with the same extras.
     */
    private Class<? extends PermissionActivity> activityClass = PermissionActivity.class;

    public Permission(Context context) {
        this.context = context;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Permission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public Permission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public Permission setGotoSettingButton(boolean gotoSetting) {
        this.gotoSetting = gotoSetting;
        return this;
    }

    public Permission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public Permission setRationaleConfirmText(String rationaleConfirmText) {
        this.rationaleConfirmText = rationaleConfirmText;
        return this;
    }

    public Permission setDeniedCloseButtonText(String deniedCloseButtonText) {
        this.deniedCloseButtonText = deniedCloseButtonText;
        return this;
    }

    public Permission setSettingMsgButton(String settingButtonText) {
        this.settingButtonText = settingButtonText;
        return this;
    }

    public Permission setActivityClass(Class<? extends PermissionActivity> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    /** Reports at once when every permission is held, else opens the permission screen. */
    public void check() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        // Nothing to ask: the report is synchronous and returns without registering on the bus or
        // starting a screen. With no listener set, nothing is reported at all.
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onPermissionGranted();
            }
            return;
        }
        // Each check that has to ask takes a new id. For example, two instances asking in turn get
        // 1 and 2, and each one's onResult drops the other's result.
        requestId = ++lastRequestId;
        // Registers before starting the screen, so this object is already listening when the
        // screen can post.
        MainThreadDispatcher.getInstance().register(this);
        Intent intent = new Intent(context, activityClass)
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .putExtra(EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                .putExtra(EXTRA_DENIED_MESSAGE, deniedMessage)
                .putExtra(EXTRA_RATIONALE_CONFIRM_TEXT, rationaleConfirmText)
                .putExtra(EXTRA_DENIED_CLOSE_BUTTON_TEXT, deniedCloseButtonText)
                .putExtra(EXTRA_SETTING_BUTTON_TEXT, settingButtonText)
                .putExtra(EXTRA_GOTO_SETTING, gotoSetting);
        // A context that is not an activity, such as the application, needs the new-task flag to
        // start an activity, so the flag is added only then.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The answer from the permission screen; one request takes one answer. */
    @Subscribe
    public void onResult(Result result) {
        // A result for another request is ignored and leaves this instance registered.
        if (result.requestId != requestId) {
            return;
        }
        // Unregisters before reporting, even when no listener is set, so the bus no longer holds
        // this object.
        MainThreadDispatcher.getInstance().unregister(this);
        if (listener == null) {
            return;
        }
        if (result.denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(result.denied);
        }
    }
}
