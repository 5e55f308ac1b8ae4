package app.ui.handlers;

import androidx.appcompat.widget.SwitchCompat;

import tv.ip.my.activities.MyGroupProfileActivity;

/** The mute switch's reply, handled as the followers switch's: the switch comes back and the group reloads. */
public class GroupMuteUpdateListener extends GroupFollowersUpdateListener {

    public GroupMuteUpdateListener(MyGroupProfileActivity activity, SwitchCompat switchCompat) {
        super(activity, switchCompat);
    }
}
