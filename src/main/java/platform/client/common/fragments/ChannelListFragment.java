package platform.client.common.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.chat.client.core.DataChangeListener;
import app.chat.client.model.Group;
import app.chat.room.DeviceSession;
import app.model.ClassItem;
import platform.client.common.activities.BaseActivity;
import platform.client.common.util.Event;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyMainActivity;

/**
 * The channels tab: the live channels of the user's classes (contactsManager.channels), filtered
 * by the search bar; a tap enters the channel. It shows when the engine is not registered or a
 * call is on, and then no channel can be entered.
 */
public class ChannelListFragment extends DeviceSession implements MyMainActivity.TabListener {

    public final List<ClassItem> visibleChannels = new ArrayList<>();
    public String searchQuery = "";
    public ListView listView;
    public View emptyView;
    public TextView statusView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ArrayAdapter<ClassItem> adapter;
    public boolean registered = true;
    public boolean calling;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).onChannelsFragmentAttached(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_list, container, false);
        listView = view.findViewById(R.id.list_view);
        emptyView = view.findViewById(R.id.empty_list_view);
        statusView = view.findViewById(R.id.status_view);
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        adapter = new ArrayAdapter<ClassItem>(inflater.getContext(), R.layout.person_list_row, visibleChannels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.person_list_row, parent, false);
                ClassItem channel = getItem(position);
                ((TextView) row.findViewById(R.id.listText)).setText(channel.title != null ? channel.title : channel.name);
                TextView subtitle = row.findViewById(R.id.listSubText);
                subtitle.setText(channel.channelId);
                row.findViewById(R.id.header).setVisibility(View.GONE);
                ((SimpleDraweeView) row.findViewById(R.id.listIcon)).setImageURI(
                        new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.ic_list_24dp)).build());
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (registered && !calling && getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).enterChannel(visibleChannels.get(position).channelId);
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    controller.contactsManager.refresh(true);
                } catch (JSONException e) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        showChannels();
        return view;
    }

    @Override
    public DataChangeListener createEventListener() {
        return new DataChangeListener() {
            @Override
            public void onUserUpdated(String user) {
            }

            @Override
            public void onGroupUpdated(Group group) {
            }

            @Override
            public void onConversationsUpdated() {
            }

            @Override
            public void onContactsUpdated() {
                swipeRefreshLayout.setRefreshing(false);
                showChannels();
            }
        };
    }

    /** Lists the channels whose title, name or id holds the search text (any case). */
    public void showChannels() {
        if (adapter == null) {
            return;
        }
        String query = searchQuery.toLowerCase(Locale.getDefault());
        visibleChannels.clear();
        for (ClassItem channel : controller.contactsManager.channels) {
            if (query.isEmpty() || contains(channel.title, query) || contains(channel.name, query) || contains(channel.channelId, query)) {
                visibleChannels.add(channel);
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(visibleChannels.isEmpty() ? View.VISIBLE : View.GONE);
        statusView.setVisibility(registered && !calling ? View.GONE : View.VISIBLE);
        statusView.setText(calling ? R.string.channels_in_call : R.string.channels_not_registered);
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }

    @Override
    public void onSearch(CharSequence text, boolean submitted) {
        searchQuery = text.toString();
        showChannels();
    }

    @Override
    public void onSearchCleared() {
        searchQuery = "";
        showChannels();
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
        showChannels();
    }

    @Override
    public void onTabReselected() {
        if (listView != null && !visibleChannels.isEmpty()) {
            listView.setSelection(0);
        }
    }

    @Override
    public void refresh() {
        showChannels();
    }

    @Override
    public void onRegisterStatus(boolean enabled, boolean networkEnabled, boolean isDefault) {
        registered = enabled && networkEnabled;
        showChannels();
    }

    @Override
    public void onCallingChanged(boolean enabled) {
        calling = enabled;
        showChannels();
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
    public void onMessageAck(Event event) {
    }

    @Override
    public void onMessageStatus(long messageId, int status, boolean isOldEvent) {
    }
}
