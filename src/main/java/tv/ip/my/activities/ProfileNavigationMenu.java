/*
 * Inflates one layout into itself, looks up its child views once in the constructor, and attaches
 * a listener object to each row. Each listener is given this menu, which lets it reach the public
 * fields and the static close helper. refresh first shows what the controller already holds, then
 * fills the name and status rows when the profile request answers. The handler, reset task, tap
 * count and hidden panel are public state kept here for the listener on the version line.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiCallback;
import app.controller.AppController;
import app.ui.handlers.ChatSettingsClickListener;
import app.ui.handlers.EditProfileClickListener;
import app.ui.handlers.ExtraLifeClickListener;
import app.ui.handlers.GlassSessionClickListener;
import app.ui.handlers.PhoneStatePermissionClickListener;
import app.ui.handlers.PrivacySettingsClickListener;
import app.ui.handlers.ProfileMenuResetTask;
import app.ui.handlers.ProfileMenuTapListener;
import app.ui.handlers.ProfileUserListClickListener;
import app.ui.handlers.UserListNavigationClickListener;
import app.ui.handlers.UserListOpenClickListener;
import app.ui.handlers.WebAccessClickListener;
import app.util.ActivityEvent.NotificationType;
import tv.ip.aulaam.R;

/**
 * The main screen's drawer (profile_navigation_menu in activity_my_main): the user's avatar, name,
 * id and status, the follower and following counts, and the logout button. MyMainActivity fills
 * it when the drawer opens. Its rows open the profile, the user lists and the settings screens;
 * ten taps on the version line within 5 s show the hidden panel.
 */
public class ProfileNavigationMenu extends LinearLayout {

    /**
     * Taken from the singleton when the view is built; the constructor and refresh read config and
     * apiClient through it.
     */
    public final AppController controller = AppController.instance;

    /**
     * Child views looked up once in the constructor from the inflated layout; findViewById gives
     * null for any id that layout lacks.
     */
    public SimpleDraweeView profileImage;
    public View avatarLayout;
    public TextView displayNameView;
    public TextView userIdView;
    public View nameRow;
    public TextView nameText;
    public View statusRow;
    public TextView statusText;
    public TextView followersView;
    public TextView followingView;
    public View infoRow1;
    public View infoRow2;
    public View divider;
    public View logoutButton;
    public AlertDialog logoutDialog;
    /** The screen the menu is on. */
    public final Context context;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the view.
     */
    public final Handler handler = new Handler();
    /**
     * One shared instance, so a pending post of it can be removed from the handler through this
     * same reference.
     */
    public final Runnable resetRunnable = new ProfileMenuResetTask(this);
    /**
     * Starts at 0; nothing in this class changes it.
     */
    public int tapCount;
    public View hiddenPanel;

    /**
     * Code-only constructor; it delegates with no attributes, so both routes build the same
     * children and listeners.
     */
    public ProfileNavigationMenu(Context context) {
        this(context, null);
    }

    public ProfileNavigationMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
        // Inflates with this view as the attached root, so the layout's top views become children
        // of this LinearLayout and the lookups below search them.
        inflate(context, R.layout.profile_navigation_menu, this);
        profileImage = findViewById(R.id.profile_image);
        avatarLayout = findViewById(R.id.avatar_layout);
        displayNameView = findViewById(R.id.display_name);
        userIdView = findViewById(R.id.user_id);
        nameRow = findViewById(R.id.name_row);
        nameText = findViewById(R.id.name_text);
        statusRow = findViewById(R.id.status_row);
        statusText = findViewById(R.id.status_text);
        followersView = findViewById(R.id.followers_count);
        followingView = findViewById(R.id.following_count);
        infoRow1 = findViewById(R.id.info_row_1);
        infoRow2 = findViewById(R.id.info_row_2);
        divider = findViewById(R.id.menu_divider);
        logoutButton = findViewById(R.id.btn_logout);
        hiddenPanel = findViewById(R.id.menu_hidden_panel);

        // The drawer is closed before the profile screen starts; the context is the screen holding
        // the menu, so the intent needs no new-task flag.
        avatarLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close(ProfileNavigationMenu.this);
                context.startActivity(new Intent(context, MyProfileActivity.class));
            }
        });
        // Each listener receives this menu rather than a context, which gives it close(this) and
        // the public fields.
        findViewById(R.id.menu_edit_profile).setOnClickListener(new EditProfileClickListener(this));
        findViewById(R.id.menu_followers).setOnClickListener(new UserListOpenClickListener(this));
        findViewById(R.id.menu_following).setOnClickListener(new ProfileUserListClickListener(this));
        findViewById(R.id.menu_people).setOnClickListener(new UserListNavigationClickListener(this));
        findViewById(R.id.menu_chat_settings).setOnClickListener(new ChatSettingsClickListener(this));
        findViewById(R.id.menu_privacy).setOnClickListener(new PrivacySettingsClickListener(this));
        findViewById(R.id.menu_web_access).setOnClickListener(new WebAccessClickListener(this));
        findViewById(R.id.menu_extra_life).setOnClickListener(new ExtraLifeClickListener(this));
        findViewById(R.id.menu_phone_state).setOnClickListener(new PhoneStatePermissionClickListener(this));
        findViewById(R.id.menu_glass_session).setOnClickListener(new GlassSessionClickListener(this));
        TextView version = findViewById(R.id.menu_version);
        // The label comes from a string resource that takes the configured versionName as its one
        // argument.
        version.setText(context.getString(R.string.version_label, controller.config.versionName));
        version.setOnClickListener(new ProfileMenuTapListener(this));
    }

    /** Shows the signed-in user's avatar, display id and user id, and the name and status the server holds. */
    public void refresh() {
        // The base id drives both the avatar URL and the large name line, while the user id comes
        // from the stored current user.
        CharSequence baseId = controller.getBaseId();
        profileImage.setImageURI(Uri.parse(controller.config.buildAvatarUrl(baseId)));
        displayNameView.setText(baseId);
        userIdView.setText(controller.config.currentUser.userId);
        // The request is asynchronous: the avatar and ids appear at once, and the name and status
        // rows change only when onSuccess runs. This callback overrides only onSuccess.
        controller.apiClient.loadProfile(new ApiCallback() {
            @Override
            public void onSuccess(Object result, NotificationType type) throws JSONException {
                // The body object is stored through keepProfile first, and the rows then read
                // config.currentUser, so they show what that call stored. A reply with no "body"
                // makes getJSONObject throw JSONException out of onSuccess.
                ProfileActivity.keepProfile(controller, ((JSONObject) result).getJSONObject("body"));
                show(nameRow, nameText, controller.config.currentUser.name);
                show(statusRow, statusText, controller.config.currentUser.status);
            }
        });
    }

    /**
     * Sets the text and hides the whole row when the value is empty. For example, a status of ""
     * hides statusRow and "busy" shows it. A null value throws NullPointerException at isEmpty.
     */
    static void show(View row, TextView text, String value) {
        text.setText(value);
        row.setVisibility(value.isEmpty() ? GONE : VISIBLE);
    }

    /** Closes the drawer that holds the menu. */
    public static void close(ProfileNavigationMenu menu) {
        // Only a DrawerLayout parent is asked to close the menu; with any other parent, or none,
        // the call does nothing.
        ViewParent parent = menu.getParent();
        if (parent instanceof DrawerLayout) {
            ((DrawerLayout) parent).closeDrawer(menu);
        }
    }
}
