/*
 * Lists people by querying the local my_user table on each showList and refilling the list that
 * backs the adapter. On attach to the main screen the fragment stores itself as that screen's
 * friendsFragment; relation events make it read the table again, as do search changes and tab
 * selection. It reuses the channel list layout with its swipe container turned off.
 */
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

import java.util.ArrayList;
import java.util.List;

import app.chat.client.db.ApiHelper;
import app.model.FavoriteInfo;
import platform.client.common.util.Event;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyMainActivity;

/**
 * The people tab: the users the user follows or is followed by (my_user), filtered by the search
 * bar; a tap opens the user's profile over the main screen.
 */
public class FriendListFragment extends TabListFragment {

    /**
     * The adapter's backing list; showList clears and refills it in place before notifying the
     * adapter.
     */
    public final List<FavoriteInfo> people = new ArrayList<>();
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
        // Turns off pull-to-refresh, since this list is read only from the local table.
        view.findViewById(R.id.swipeContainer).setEnabled(false);
        adapter = new ArrayAdapter<FavoriteInfo>(inflater.getContext(), R.layout.person_list_row, people) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FavoriteInfo user = getItem(position);
                // A null or empty name falls back to the nick as the row title; the subtitle is
                // always the nick and the avatar URL is built from it.
                boolean named = user.getName() != null && !user.getName().isEmpty();
                return bindRow(convertView, parent, named ? user.getName() : user.nick, user.nick,
                        Uri.parse(controller.config.buildAvatarUrl(user.nick)));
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
        showList();
        return view;
    }

    /** Reads the followed and following users whose nick or name holds the search text. */
    @Override
    public void showList() {
        // Without an adapter the view is not yet made, so no query runs.
        if (adapter == null) {
            return;
        }
        people.clear();
        // The search text is wrapped for LIKE: "ann" becomes "%ann%" and matches the nick
        // "joanna". Any % or _ typed by the user also acts as a wildcard. The pattern is bound as
        // an argument, so quotes in it do not break the SQL, and IFNULL lets users with no name
        // still match on nick.
        String pattern = "%" + searchQuery + "%";
        Cursor cursor = ApiHelper.instance.getReadableDatabase().rawQuery(
                "SELECT * FROM my_user WHERE (following = 1 OR follower = 1) AND (nick LIKE ? OR IFNULL(name, '') LIKE ?) ORDER BY nick",
                new String[]{pattern, pattern});
        // The finally closes the cursor even if reading a row throws.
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
    public void onUserRelations(Event event) {
        // Any relation event re-reads the whole table instead of changing single rows.
        showList();
    }
}
