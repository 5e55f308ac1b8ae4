/*
 * Builds its children in code instead of inflating a layout: a fixed-size frame holding the icon
 * with a badge at its top-end corner, and a one-line label below. setIcon, setLabel and
 * setBadgeValue each change one child, while setSelected recolours the icon and label together.
 */
package tv.ip.my.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import tv.ip.aulaam.R;

/**
 * A button of the main screen's bottom bar: an icon with a badge (hidden at 0) over a label. The
 * selected button shows its icon and label in the accent colour, the others dimmed.
 */
public class BottomNavigationButton extends LinearLayout {

    /**
     * Final and assigned in the constructor; setSelected can run before they are set, which its
     * null guard handles.
     */
    public final ImageView iconView;
    public final TextView labelView;
    public final TextView badgeView;

    public BottomNavigationButton(Context context) {
        this(context, null);
    }

    public BottomNavigationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        // The sizes below are dp values multiplied by the density. At hdpi (1.5) the 24 dp icon is
        // 36 px and the 40 × 28 dp frame is 60 × 42 px.
        float density = getResources().getDisplayMetrics().density;

        FrameLayout iconFrame = new FrameLayout(context);
        iconView = new ImageView(context);
        int iconSize = (int) (24 * density);
        iconFrame.addView(iconView, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        badgeView = new TextView(context);
        badgeView.setTextSize(10);
        badgeView.setTextColor(ContextCompat.getColor(context, R.color.white));
        badgeView.setBackgroundResource(R.drawable.nav_badge_background);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setMinWidth((int) (16 * density));
        badgeView.setVisibility(View.GONE);
        // The badge is 16 dp high and at least 16 dp wide, pinned to the frame's top-end corner
        // over the icon, and starts hidden.
        iconFrame.addView(badgeView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (16 * density), Gravity.END | Gravity.TOP));
        addView(iconFrame, new LayoutParams((int) (40 * density), (int) (28 * density)));

        labelView = new TextView(context);
        labelView.setTextSize(12);
        labelView.setGravity(Gravity.CENTER);
        labelView.setSingleLine(true);
        addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Applies the unselected colour and alpha now that the label exists; the guard in
        // setSelected skipped any earlier call.
        setSelected(false);
    }

    public void setIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    /** The number on the icon; 0 hides it. */
    public void setBadgeValue(int value) {
        // Formatted with the English locale so the digits are ASCII. The text is set for every
        // value, but only a value above 0 shows: 3 shows "3", while 0 or -1 hides the badge.
        badgeView.setText(String.format(Locale.ENGLISH, "%d", value));
        badgeView.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (labelView == null) {
            return; // called while the view is being built
        }
        // One colour tints both the label text and the icon. Alpha is 255 when selected, otherwise
        // the tab_alpha integer resource.
        int color = ContextCompat.getColor(getContext(), selected ? R.color.accentColor : R.color.nav_unselected);
        labelView.setTextColor(color);
        iconView.setColorFilter(color);
        iconView.setImageAlpha(selected ? 255 : getResources().getInteger(R.integer.tab_alpha));
    }
}
