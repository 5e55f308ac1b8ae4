package platform.client.common.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import app.chat.client.db.ApiHelper;
import app.chat.room.DeviceSession;
import app.model.FavoriteInfo;
import platform.client.common.util.Event;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyMainActivity;

/**
 * The people tab: the users the user follows or is followed by (my_user), filtered by the search
 * bar; a tap opens the user's profile over the main screen.
 */
public class FriendListFragment extends DeviceSession implements MyMainActivity.TabListener {

    public final List<FavoriteInfo> people = new ArrayList<>();
    public String searchQuery = "";
    public ListView listView;
    public View emptyView;
    public ArrayAdapter<FavoriteInfo> adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MyMainActivity) {
            ((MyMainActivity) context).friendsFragment = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_list, container, false);
        listView = view.findViewById(R.id.list_view);
        emptyView = view.findViewById(R.id.empty_list_view);
        view.findViewById(R.id.swipeContainer).setEnabled(false);
        adapter = new ArrayAdapter<FavoriteInfo>(inflater.getContext(), R.layout.person_list_row, people) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.person_list_row, parent, false);
                FavoriteInfo user = getItem(position);
                boolean named = user.getName() != null && !user.getName().isEmpty();
                ((TextView) row.findViewById(R.id.listText)).setText(named ? user.getName() : user.nick);
                ((TextView) row.findViewById(R.id.listSubText)).setText(user.nick);
                row.findViewById(R.id.header).setVisibility(View.GONE);
                ((SimpleDraweeView) row.findViewById(R.id.listIcon)).setImageURI(Uri.parse(controller.config.buildAvatarUrl(user.nick)));
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (getActivity() instanceof MyMainActivity) {
                    ((MyMainActivity) getActivity()).openProfileFragment(people.get(position).nick);
                }
            }
        });
        showPeople();
        return view;
    }

    /** Reads the followed and following users whose nick or name holds the search text. */
    public void showPeople() {
        if (adapter == null) {
            return;
        }
        people.clear();
        String pattern = "%" + searchQuery + "%";
        Cursor cursor = ApiHelper.instance.getReadableDatabase().rawQuery(
                "SELECT * FROM my_user WHERE (following = 1 OR follower = 1) AND (nick LIKE ? OR IFNULL(name, '') LIKE ?) ORDER BY nick",
                new String[]{pattern, pattern});
        try {
            while (cursor.moveToNext()) {
                people.add(FavoriteInfo.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(people.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSearch(CharSequence text, boolean submitted) {
        searchQuery = text.toString();
        showPeople();
    }

    @Override
    public void onSearchCleared() {
        searchQuery = "";
        showPeople();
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
        showPeople();
    }

    @Override
    public void onTabReselected() {
        if (listView != null && !people.isEmpty()) {
            listView.setSelection(0);
        }
    }

    @Override
    public void refresh() {
        showPeople();
    }

    @Override
    public void onUserRelations(Event event) {
        showPeople();
    }

    @Override
    public boolean handleBackPressed() {
        return false;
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
