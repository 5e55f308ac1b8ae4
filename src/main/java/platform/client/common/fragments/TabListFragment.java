package platform.client.common.fragments;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import app.chat.room.ControllerFragment;
import platform.client.common.util.Event;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyMainActivity;

/**
 * A list tab of the main screen that the search bar filters: the search text, and the tab's jobs
 * that come down to showing the list again. The events a tab does not show are left alone.
 */
public abstract class TabListFragment extends ControllerFragment implements MyMainActivity.TabListener {

    public String searchQuery = "";
    public ListView listView;
    public View emptyView;

    /** A row of a people or channels list (person_list_row): title, subtitle and icon. */
    public static View bindRow(View convertView, ViewGroup parent, CharSequence title, CharSequence subtitle, Uri icon) {
        View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.person_list_row, parent, false);
        ((TextView) row.findViewById(R.id.listText)).setText(title);
        ((TextView) row.findViewById(R.id.listSubText)).setText(subtitle);
        row.findViewById(R.id.header).setVisibility(View.GONE);
        ((SimpleDraweeView) row.findViewById(R.id.listIcon)).setImageURI(icon);
        return row;
    }

    /** Shows the rows that hold the search text. */
    public abstract void showList();

    @Override
    public void onSearch(CharSequence text, boolean submitted) {
        searchQuery = text.toString();
        showList();
    }

    @Override
    public void onSearchCleared() {
        searchQuery = "";
        showList();
    }

    @Override
    public void onSearchClosed() {
        onSearchCleared();
    }

    @Override
    public void onSearchOpened() {
    }

    @Override
    public void onTabSelected() {
        showList();
    }

    @Override
    public void onTabReselected() {
        if (listView != null && listView.getCount() > 0) {
            listView.setSelection(0);
        }
    }

    @Override
    public void refresh() {
        showList();
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onUserRelations(Event event) {
    }

    @Override
    public void onChatNotification(Event event) {
    }

    @Override
    public void onRegisterStatus(boolean enabled, boolean networkEnabled, boolean isDefault) {
    }

    @Override
    public void onMessageAck(Event event) {
    }

    @Override
    public void onCallingChanged(boolean enabled) {
    }

    @Override
    public void onMessageStatus(long messageId, int status, boolean isOldEvent) {
    }
}
