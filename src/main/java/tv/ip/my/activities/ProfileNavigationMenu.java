package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import app.controller.AppController;
import tv.ip.aulaam.R;

/**
 * The main screen's drawer (profile_navigation_menu in activity_my_main): the user's avatar, name,
 * id and status, the follower and following counts, and the logout button. MyMainActivity fills
 * it when the drawer opens.
 */
public class ProfileNavigationMenu extends LinearLayout {

    public final AppController controller = AppController.instance;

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

    public ProfileNavigationMenu(Context context) {
        this(context, null);
    }

    public ProfileNavigationMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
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
    }

    /** Shows the signed-in user's avatar, display id and user id. */
    public void refresh() {
        CharSequence baseId = controller.getBaseId();
        profileImage.setImageURI(Uri.parse(controller.config.buildAvatarUrl(baseId)));
        displayNameView.setText(baseId);
        userIdView.setText(controller.config.currentUser.userId);
    }

    /** Closes the drawer that holds the menu. */
    public static void close(ProfileNavigationMenu menu) {
        ViewParent parent = menu.getParent();
        if (parent instanceof DrawerLayout) {
            ((DrawerLayout) parent).closeDrawer(menu);
        }
    }
}
