/*
 * Builds the channels tab by copying the contacts manager's channels into a filtered list that
 * backs the adapter, rebuilt by showList on each search change, contacts update, register-status
 * change and call-state change. The fragment hands itself to its host screen on attach, and that
 * screen passes in the register and call state. This state decides both whether a tap may enter a
 * channel and whether the status line shows. Pull-to-refresh asks the contacts manager to reload;
 * the spinner stops when the data-change listener reports updated contacts, or at once if the
 * reload throws.
 */
package platform.client.common.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.chat.client.core.DataChangeListener;
import app.model.ClassItem;
import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/**
 * The channels tab: the live channels of the user's classes (contactsManager.channels), filtered
 * by the search bar; a tap enters the channel. It shows when the engine is not registered or a
 * call is on, and then no channel can be entered.
 */
public class ChannelListFragment extends TabListFragment {

    /**
     * The adapter is built over this same list, so showList clears and refills it in place and
     * then notifies the adapter; putting a new list here would leave the adapter showing the old
     * one.
     */
    public final List<ClassItem> visibleChannels = new ArrayList<>();
    public TextView statusView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ArrayAdapter<ClassItem> adapter;
    /**
     * Starts true and calling starts false, so channels can be tapped and the status line stays
     * hidden until a register status or call change arrives.
     */
    public boolean registered = true;
    public boolean calling;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a BaseActivity host is told of the fragment; with any other host the register and
        // call state stay at their defaults.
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
        // Each row shows the title, or the name when the title is null, with the channel id as
        // subtitle, and a res: URI built from the list drawable's resource id as icon.
        adapter = new ArrayAdapter<ClassItem>(inflater.getContext(), R.layout.person_list_row, visibleChannels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ClassItem channel = getItem(position);
                return bindRow(convertView, parent, channel.title != null ? channel.title : channel.name, channel.channelId,
                        new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.ic_list_24dp)).build());
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes visibleChannels directly, which matches the rows because
                // the adapter reads that list; taps are dropped while not registered or during a
                // call.
                if (registered && !calling && getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).enterChannel(visibleChannels.get(position).channelId);
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    // A JSONException means no reload was started, so the spinner is stopped here;
                    // otherwise only onContactsUpdated stops it.
                    controller.contactsManager.refresh(true);
                } catch (JSONException e) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        showList();
        return view;
    }

    @Override
    public DataChangeListener createEventListener() {
        return new DataChangeListener() {
            @Override
            public void onContactsUpdated() {
                // Stops the spinner on every contacts update, whether or not a swipe started it.
                swipeRefreshLayout.setRefreshing(false);
                showList();
            }
        };
    }

    /** Lists the channels whose title, name or id holds the search text (any case). */
    @Override
    public void showList() {
        // Before onCreateView there is no adapter or view, so early calls only change the fields,
        // and the list is built when the view is created.
        if (adapter == null) {
            return;
        }
        // Both sides are lowercased with the default locale; for example, the search "MATH"
        // becomes "math" and matches a channel titled "Math 101", and an empty search keeps every
        // channel.
        String query = searchQuery.toLowerCase(Locale.getDefault());
        visibleChannels.clear();
        for (ClassItem channel : controller.contactsManager.channels) {
            if (query.isEmpty() || contains(channel.title, query) || contains(channel.name, query) || contains(channel.channelId, query)) {
                visibleChannels.add(channel);
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(visibleChannels.isEmpty() ? View.VISIBLE : View.GONE);
        // The status text is set on every call but shown only when not registered or in a call;
        // when both hold, the in-call text wins.
        statusView.setVisibility(registered && !calling ? View.GONE : View.VISIBLE);
        statusView.setText(calling ? R.string.channels_in_call : R.string.channels_not_registered);
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }

    @Override
    public void onRegisterStatus(boolean enabled, boolean networkEnabled, boolean isDefault) {
        // Registered needs both flags; for example, enabled true with networkEnabled false gives
        // false, which shows the status line and blocks taps.
        registered = enabled && networkEnabled;
        showList();
    }

    @Override
    public void onCallingChanged(boolean enabled) {
        calling = enabled;
        showList();
    }
}
