/*
 * Shows the chat conversations stored by ApiHelper as a list, with search, pull-to-refresh and a
 * per-row context menu to leave a group or delete or clear a conversation. loadConversationList
 * rereads the database 50 ms later and swaps in new lists. visibleConversations is what the
 * adapter draws, while conversations keeps the full set the search filter reads from. Controller
 * data events go through scheduleAdapterRefresh, which turns a burst of changes into one redraw a
 * second after the last. A search runs on the adapter's Filter, whose results replace
 * visibleConversations and may add followed users with no conversation yet under a second section
 * header.
 */
package app.chat.room;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.chat.ConversationHelper;
import app.controller.AppController;
import app.chat.client.core.DataChangeListener;
import app.chat.client.db.ApiHelper;
import app.util.ActivityEvent;
import app.chat.client.model.Conversation;
import app.model.FavoriteInfo;
import app.chat.client.model.Group;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;

public class ConversationListFragment extends ControllerFragment implements MyMainActivity.ListFragmentCallbacks {

    private static final String TAG = "ConversationListFrag";

    /**
     * Row that onChatCleared scrolls back to: the top of the list.
     */
    public static final int DEFAULT_POSITION = 0;

    /**
     * Full list from the last database read, which the search filter matches against. Each reload
     * builds a new list instead of editing this one.
     */
    public List<Conversation> conversations;
    /**
     * Rows the adapter draws: either the last database read, or a filter's matches followed by
     * matching users. Loads and filters replace the reference, while clearFilter and
     * onTypingStarted empty it in place.
     */
    public List<Conversation> visibleConversations;
    public ConversationAdapter adapter;
    public ListView listView;
    /**
     * Index of the top visible row, updated on every scroll event.
     */
    public int firstVisibleItem;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Current search text. When it is non-empty, titles and user subtitles highlight it and every
     * reload reapplies the filter; null or empty means no search.
     */
    public String searchQuery;
    /**
     * Placeholder shown in place of the list when the last load returned no conversations.
     */
    public View emptyView;

    /**
     * Handler bound to the thread that creates the fragment; in this class it is used only to post
     * and cancel notifyRunnable.
     */
    public Handler handler = new Handler();

    /**
     * Redraws every row from the current objects and, when the host is MyMainActivity, asks it to
     * schedule a badge update. scheduleAdapterRefresh posts it.
     */
    public Runnable notifyRunnable = new Runnable() {

        @Override
        public void run() {
            if (AppController.debugLogging) Log.d(TAG, "adapterDataSetChangedRunnable run");

            if (adapter != null)
                adapter.notifyDataSetChanged();

            try {
                // Hosts are told apart by canonical class name, so only MyMainActivity gets the
                // badge request; any exception from the check or call is printed and dropped.
                if (getActivity() != null)
                    if (getActivity().getClass().getCanonicalName().equalsIgnoreCase(MyMainActivity.class.getCanonicalName()))
                        ((MyMainActivity) getActivity()).scheduleBadgeUpdate(false);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    };

    @Override
    public void onAttach(Context activity) {
        // Registers this fragment with a MyMainActivity host; any other host type fails the cast
        // and is ignored.
        super.onAttach(activity);

        try {
            ((MyMainActivity) activity).conversationFragment = this;

        } catch (ClassCastException ignored) {
        }

    }

    public ConversationListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called.
        this.setHasOptionsMenu(true);

        if (AppController.debugLogging) Log.d(TAG, "onCreate");

    }

    /**
     * Asks the server to remove a member from a group. LeaveGroupCallback receives the result
     * for groupId.
     */
    public final void removeGroupMember(String groupId, String nick) {
        LeaveGroupCallback listener = new LeaveGroupCallback(this, groupId);

        appController.apiClient.removeGroupMember(groupId, nick, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (AppController.debugLogging) Log.d(TAG, "onCreateView");

        // Builds the list, wires its listeners, creates empty lists and the adapter, then starts
        // the first load and a group fetch.
        View rootView = inflater.inflate(R.layout.fragment_conversation_list, container, false);

        listView = (ListView) rootView.findViewById(R.id.list_view);
        // A long press on a row calls this fragment's onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the local list and asks the controller for new messages
                // and groups. The spinner is stopped by the delayed read inside
                // loadConversationList, not here.
                loadConversationList();
                AppController app = appController;
                app.requestMessages(false);
                app.fetchGroups();

                try {
                    if (getActivity() != null)
                        if (getActivity().getClass().getCanonicalName().equalsIgnoreCase(MyMainActivity.class.getCanonicalName()))
                            ((MyMainActivity) getActivity()).scheduleBadgeUpdate(false);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accentColor);

        this.emptyView = rootView.findViewById(R.id.empty_list_view);
        // The empty view starts visible. loadConversationList hides it while there is at least one
        // row.
        this.emptyView.setVisibility(View.VISIBLE);

        // Empty lists are set before the adapter is attached, so the list draws no rows until the
        // first delayed load replaces them.
        visibleConversations = new ArrayList<>();
        conversations = new ArrayList<Conversation>();
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // position indexes visibleConversations, the same list getView draws, so with a
                // search active the filtered row is the one opened.
                Conversation c = visibleConversations.get(position);

                // The message screen receives the conversation name and whether it is a group.
                Intent intent = new Intent(requireContext(), MyPrivateMessageActivity.class);
                intent.putExtra("EXTRA_TARGET_USER", c.name);
                intent.putExtra("EXTRA_IS_GROUP", c.isGroup);

                startActivity(intent);

            }

        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ConversationListFragment.this.firstVisibleItem = firstVisibleItem;
            }

        });

        // First load; its read runs 50 ms later on this thread's looper.
        loadConversationList();

        appController.fetchGroups();

        return rootView;
    }

    @Override
    public void onResume() {

        if (AppController.debugLogging) Log.d(TAG, "onResume");

        super.onResume();
        // Reloads each time the fragment comes back to the foreground, picking up changes made
        // while it was hidden.
        loadConversationList();

    }

    @Override
    public DataChangeListener createEventListener() {
        // Every data change only schedules a redraw of the rows already held, not a database
        // reread; new or removed conversations appear at the next loadConversationList.
        return new DataChangeListener() {

            @Override
            public void onUserUpdated(String user) {
                refreshList();
            }

            @Override
            public void onGroupUpdated(Group group) {
                refreshList();
            }

            @Override
            public void onConversationsUpdated() {
                refreshList();
            }

            @Override
            public void onContactsUpdated() {
                refreshList();
            }

        };
    }

    @Override
    public void onConnectionStateChanged(boolean isConnected, boolean isDisconnected, boolean isConnecting) {
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
    }

    @Override
    public void onFragmentShown() {
    }

    @Override
    public void onChatNotification(ActivityEvent msg) {
        if (AppController.debugLogging) Log.d(TAG, "updateConversation");
        // A chat event triggers a full reload, unlike the data callbacks, which only redraw.
        loadConversationList();
    }

    @Override
    public void onUserRelationsReceived(ActivityEvent msg) {
    }

    @Override
    public void onCtcpAck(ActivityEvent msg) {
    }

    @Override
    public void onMessageStatusChanged(long messageId, int newStatus, boolean isAck) {
        if (AppController.debugLogging) Log.d(TAG, "updateConversationStatus 2");

        // Only the first shown conversation whose last message has this id gets the new status.
        // Both lists hold the same objects, so the full list sees the change too. The redraw waits
        // for the debounced refresh.
        for (Conversation c : visibleConversations) {
            if (c.lastMessageId == messageId) {
                c.messageStatus = newStatus;
                break;
            }
        }

        scheduleAdapterRefresh();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Adds up to two items for the pressed row: for a group the user may act on, a leave-group
        // or delete-broadcast item, and for every row a delete or clear item.
        if (v.getId() == R.id.list_view) {

            // The menu info carries the pressed row's adapter position; getItemAtPosition returns
            // that Conversation from visibleConversations.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ListView lv = (ListView) v;
            final Conversation conversation = (Conversation) lv.getItemAtPosition(info.position);
            String menuItemTitle = "Excluir";

            if (conversation.isGroup) {
                // The leave item is left out when group actions are disabled in the config or the
                // group is fixed.
                if (!((appController.config.groupActionsDisabled) || (ApiHelper.instance.isFixedGroup(conversation.name)))) {
                    final String dialogTitle,
                            dialogMessage;

                    if (conversation.isBroadcast) {
                        dialogTitle = "Excluir comunicado";
                        dialogMessage = "Deseja realmente excluir o comunicado selecionado?";
                    } else {
                        dialogTitle = "Sair do grupo";
                        dialogMessage = "Deseja realmente sair do grupo selecionado?";
                    }

                    menu.add(dialogTitle).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(dialogTitle)
                                    .setMessage(dialogMessage)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The group is reread when the user confirms, so its
                                            // admin flag and members are current. An unknown group
                                            // is skipped, but the dialog still closes and the list
                                            // reloads.
                                            Group group = ApiHelper.instance.getGroup(conversation.name);

                                            if (group != null) {
                                                GroupUpdateCallback callback = new GroupUpdateCallback(ConversationListFragment.this, group);
                                                List<FavoriteInfo> members = ApiHelper.instance.getGroupMembers(group.id);

                                                // Three cases: an admin with other members passes
                                                // the admin role on, an admin alone deletes the
                                                // group, and a non-admin removes only itself.
                                                if (group.isAdmin && members.size() > 1) {
                                                    // Hand the group over to the first member other than the current user
                                                    int index = 0;
                                                    String newAdmin = members.get(index).nick;
                                                    // Nicks are compared ignoring case; e.g. with
                                                    // members me, X and Y and own nick ME, index 0 is
                                                    // skipped and X is picked.
                                                    while (newAdmin.equalsIgnoreCase(appController.getNick())) {
                                                        index++;
                                                        newAdmin = members.get(index).nick;
                                                    }
                                                    // GroupUpdateCallback receives the server's answer
                                                    // for either the admin update or the group deletion.
                                                    appController.apiClient.updateGroupMember(group.id, newAdmin, true, true, callback);

                                                } else if (group.isAdmin && members.size() <= 1) {
                                                    appController.apiClient.deleteGroup(group.id, callback);

                                                } else {
                                                    removeGroupMember(group.id, appController.getNick());
                                                }
                                            }

                                            dialog.dismiss();
                                            // The reload does not wait for the server callbacks,
                                            // so it reads whatever the local database holds at
                                            // that moment.
                                            loadConversationList();
                                        }

                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }

                                    })
                                    .show();

                            // The click is not consumed; the dialog does the work.
                            return false;
                        }

                    });
                }

                // Groups get "Limpar" by default, since leaving has its own item; a group already
                // left gets "Excluir" below.
                menuItemTitle = "Limpar";

            } else
                menuItemTitle = "Excluir";

            if (conversation.isGroup) {
                // If reading the group fails, the title stays "Limpar".
                try {
                    Group group = ApiHelper.instance.getGroup(conversation.name);
                    if ((group != null) && group.hasLeft) menuItemTitle = "Excluir";

                } catch (Exception ignored) {
                }

            }

            // The item reads e.g. "Limpar conversa"; ConversationMenuClickListener takes the bare
            // label for its dialog text and button.
            menu.add(menuItemTitle + " conversa")
                    .setOnMenuItemClickListener(new ConversationMenuClickListener(this, menuItemTitle, conversation));

        }

    }

    public void filterConversations(CharSequence pattern) {
        // pattern must be non-null. searchQuery is stored before filtering so rows drawn meanwhile
        // already highlight it.
        searchQuery = pattern.toString();

        // A non-empty pattern filters and turns pull-to-refresh off while searching; an empty one
        // turns it back on and reloads the full list.
        if (pattern.length() > 0) {
            swipeRefreshLayout.setEnabled(false);
            if (adapter != null)
                adapter.filter.filter(pattern); // Begins the actual filtering process

        } else {
            swipeRefreshLayout.setEnabled(true);
            loadConversationList();
        }

    }

    /**
     * Reads all conversations from ApiHelper 50 ms later on the calling thread's looper, so it
     * must be called on a thread with a looper. The delayed read then updates the empty view,
     * stops the refresh spinner and reapplies any active search. Each call posts its own task, so
     * quick repeated calls each do a read.
     */
    public final void loadConversationList() {

        if (AppController.debugLogging) Log.d(TAG, "loadConversationList");

        try {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    try {
                        // The shown list is replaced by a fresh read, and the full list is a new
                        // list built from it (a search running meanwhile keeps reading the old
                        // one). The full list holds the same Conversation objects.
                        visibleConversations = ApiHelper.instance.getConversations();

                        conversations = new ArrayList<Conversation>(visibleConversations);

                        adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false); // stop the refreshing dialog

                        // The empty view follows the unfiltered read, even when a search is about
                        // to narrow the rows.
                        if (visibleConversations.size() > 0)
                            emptyView.setVisibility(View.GONE);
                        else
                            emptyView.setVisibility(View.VISIBLE);

                        // With a search active the unfiltered list is drawn first, then replaced
                        // when the filter publishes its results.
                        if (searchQuery != null && !searchQuery.isEmpty()) {
                            filterConversations(searchQuery);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }, 50);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void refreshList() {
        if (AppController.debugLogging) Log.d(TAG, "refreshView");
        scheduleAdapterRefresh();
    }

    /**
     * Debounces redraws: each call cancels the pending notifyRunnable and posts it again. Calls
     * 200 ms apart therefore yield a single redraw 1 s after the last call.
     */
    public final void scheduleAdapterRefresh() {
        if (AppController.debugLogging) Log.d(TAG, "notifyAdapterDataSetChanged");
        handler.removeCallbacks(notifyRunnable);
        handler.postDelayed(notifyRunnable, 1000);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // Inflar o menu; isto adiciona itens na action bar se ela estiver presente.
        menuInflater.inflate(R.menu.menu_conversation_list_fragment, menu);

        // The search item from the menu resource is kept hidden; search text reaches this fragment
        // through applySearchFilter instead.
        menu.findItem(R.id.menu_search).setVisible(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_search) {
            // Selecting search sends a local SEARCH_BAR_ACTIONS broadcast with EXTRA_ACTION 1;
            // returning false leaves the selection unconsumed.
            Intent intent = new Intent("SEARCH_BAR_ACTIONS");
            intent.putExtra("EXTRA_ACTION", 1);

            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        return false;

    }

    /**
     * View references for one row, stored in the row's tag so a recycled row skips the lookups.
     */
    public static class ConversationRowHolder {

        public TextView title, subtitle;
        public SimpleDraweeView icon;
        public ImageView mutedIcon, statusErrorIcon, statusSendingIcon, statusServerReceivedIcon, statusClientReceivedIcon, statusReadIcon, onlineBadge;
        public TextView time, badgeText;
        public View badgeContainer;
        public ViewGroup headerView;
        public ViewGroup marginView;
        public TextView headerTitle;

    }

    /**
     * Draws visibleConversations and reads the outer field on every call, so swapping that list
     * and notifying is all a reload or filter needs.
     */
    public class ConversationAdapter extends BaseAdapter implements Filterable {

        @Override
        public int getCount() {
            return (visibleConversations != null) ? visibleConversations.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return visibleConversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the list is filtered or reloaded.
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ConversationRowHolder holder;
            final Conversation c = visibleConversations.get(position);

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.conversation_list_row, null);
                holder = new ConversationRowHolder();

                holder.title = (TextView) convertView.findViewById(R.id.listText);
                holder.subtitle = (TextView) convertView.findViewById(R.id.listSubText);
                holder.time = (TextView) convertView.findViewById(R.id.txt_time);
                holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.listIcon);
                holder.badgeContainer = convertView.findViewById(R.id.icon_badge);
                holder.badgeText = (TextView) convertView.findViewById(R.id.txt_badge);
                holder.mutedIcon = (ImageView) convertView.findViewById(R.id.icon_muted);

                holder.statusErrorIcon = (ImageView) convertView.findViewById(R.id.icon_status_error);
                holder.statusSendingIcon = (ImageView) convertView.findViewById(R.id.icon_status_sending);
                holder.statusServerReceivedIcon = (ImageView) convertView.findViewById(R.id.icon_status_srv_rcv);
                holder.statusClientReceivedIcon = (ImageView) convertView.findViewById(R.id.icon_status_cli_rcv);
                holder.statusReadIcon = (ImageView) convertView.findViewById(R.id.icon_status_read);

                holder.onlineBadge = (ImageView) convertView.findViewById(R.id.img_online_badge);

                holder.headerView = (ViewGroup) convertView.findViewById(R.id.header);
                holder.marginView = (ViewGroup) convertView.findViewById(R.id.margin);
                holder.headerTitle = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);

            } else {
                holder = (ConversationRowHolder) convertView.getTag();
            }

            // Search matches in the title are shown in the accent color.
            if (searchQuery != null && !searchQuery.isEmpty())
                holder.title.setText(ConversationHelper.highlight(c.getTitle(), searchQuery, AppController.getColorCompat(getActivity(), R.color.accentColor)));

            else
                holder.title.setText(c.getTitle());
            holder.subtitle.setVisibility(View.VISIBLE);

            CharSequence mensagem;

            // Media and other non-text messages get an icon in front of their label
            if (c.messageType == ActivityEvent.Kind.IMAGE.code) {
                // Two leading spaces: the icon span covers the first character [0,1), and the
                // second separates the icon from the label text.
                SpannableString ss = new SpannableString("  " + requireContext().getString(R.string.notification_image));
                Drawable d = ContextCompat.getDrawable(requireContext(), R.drawable.ic_notification_image_16dp);
                assert d != null;
                // The drawable gets its own size as bounds, which ImageSpan needs to draw it.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
                ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mensagem = ss;

            } else if (c.messageType == ActivityEvent.Kind.AUDIO.code) {
                SpannableString ss = new SpannableString("  " + requireContext().getString(R.string.notification_audio));
                Drawable d = ContextCompat.getDrawable(requireContext(), R.drawable.ic_notification_audio_16dp);
                assert d != null;
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
                ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mensagem = ss;

            } else if (c.messageType == ActivityEvent.Kind.VIDEO.code) {
                SpannableString ss = new SpannableString("  " + requireContext().getString(R.string.notification_video));
                Drawable d = ContextCompat.getDrawable(requireContext(), R.drawable.ic_notification_video_16dp);
                assert d != null;
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
                ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mensagem = ss;

            } else if (c.messageType == ActivityEvent.Kind.LOCATION.code) {
                SpannableString ss = new SpannableString("  " + requireContext().getString(R.string.notification_location));
                Drawable d = ContextCompat.getDrawable(requireContext(), R.drawable.ic_notification_location_16dp);
                assert d != null;
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
                ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mensagem = ss;

            } else if (c.messageType == ActivityEvent.Kind.DOCUMENT.code) {
                SpannableString ss = new SpannableString("  " + requireContext().getString(R.string.notification_document));
                Drawable d = ContextCompat.getDrawable(requireContext(), R.drawable.ic_notification_document_16dp);
                assert d != null;
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
                ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mensagem = ss;

            } else if (c.messageType == ActivityEvent.Kind.CONTACT.code) {
                SpannableString ss = new SpannableString("  " + requireContext().getString(R.string.notification_contact));
                Drawable d = ContextCompat.getDrawable(requireContext(), R.drawable.ic_notification_contact_16dp);
                assert d != null;
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
                ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mensagem = ss;

            } else if (c.messageType == ActivityEvent.Kind.PROPOSAL.code) {
                SpannableString ss = new SpannableString("  " + requireContext().getString(R.string.notification_proposal));
                Drawable d = ContextCompat.getDrawable(requireContext(), R.drawable.ic_notification_proposal_16dp);
                assert d != null;
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
                ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mensagem = ss;

            } else if (c.messageType == ActivityEvent.Kind.INPUT_CHOICE.code
                    || c.messageType == ActivityEvent.Kind.INPUT_CHOICE_MULTI.code) {
                SpannableString ss = new SpannableString("  " + requireContext().getString(R.string.notification_input_choice));
                Drawable d = ContextCompat.getDrawable(requireContext(), R.drawable.ic_question_answer_16dp);
                assert d != null;
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
                ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mensagem = ss;

            } else if (c.messageType == ActivityEvent.Kind.STICKER.code) {
                SpannableString ss = new SpannableString("  " + requireContext().getString(R.string.notification_sticker));
                // Stickers reuse the image icon with their own label.
                Drawable d = ContextCompat.getDrawable(requireContext(), R.drawable.ic_notification_image_16dp);
                assert d != null;
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
                ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mensagem = ss;

            } else
                mensagem = SpannableString.valueOf((c.lastMessage == null) ? "" : c.lastMessage);

            // Incoming group messages other than notices get the sender prefixed, e.g. "X: " then
            // the label. User rows from search show lastMessage as plain text, highlighted during
            // a search, which drops any span. All other rows keep the label, icon included.
            if ((c.isGroup) && (!c.isOutgoing) && (c.messageType != ActivityEvent.Kind.NOTICE.code))
                holder.subtitle.setText(TextUtils.concat(c.senderName + ": ", mensagem));

            else if (c.type == Conversation.Type.USER)
                if (searchQuery != null && !searchQuery.isEmpty())
                    holder.subtitle.setText(ConversationHelper.highlight(mensagem.toString(), searchQuery, AppController.getColorCompat(getActivity(), R.color.accentColor)));
                else
                    holder.subtitle.setText(mensagem.toString());

            else
                holder.subtitle.setText(mensagem);

            // The online badge is hidden first because a recycled row may have shown it; only
            // direct chats turn it back on.
            holder.onlineBadge.setVisibility(View.GONE);
            boolean isTyping = false,
                    isRecording = false,
                    isOnline = false,
                    isNotice = false;

            // In direct conversations, the typing and recording strings replace the last-message
            // subtitle.
            if (!c.isGroup) {
                // Typing wins over recording when both are set.
                isTyping = appController.isTyping(c.name);
                isRecording = appController.isRecording(c.name);
                isOnline = appController.isOnline(c.name);

                if (isTyping)
                    holder.subtitle.setText(getString(R.string.typing));

                else if (isRecording)
                    holder.subtitle.setText(getString(R.string.recording));

                if (isOnline) holder.onlineBadge.setVisibility(View.VISIBLE);

            } else if (c.messageType == ActivityEvent.Kind.NOTICE.code)
                isNotice = true;

            // A row from before the start of today, by the controller's synced clock, shows a
            // short date in the default locale. A row from today shows the time in the device's
            // 12- or 24-hour style.
            long localTime = AppController.instance.getTimeSinceSync(),
                    todayStart = AppController.startOfDay(localTime);
            holder.time.setVisibility(View.VISIBLE);

            if (c.getTimestamp() < todayStart) {
                DateFormat ft;
                ft = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                holder.time.setText(ft.format(c.getTimestamp()));

            } else {
                String ft = (android.text.format.DateFormat.is24HourFormat(requireContext())) ? "HH:mm" : "hh:mm a";
                holder.time.setText(android.text.format.DateFormat.format(ft, c.getTimestamp()));

            }

            holder.badgeContainer.setVisibility(View.GONE);
            holder.mutedIcon.setVisibility(View.GONE);
            holder.statusErrorIcon.setVisibility(View.GONE);
            holder.statusSendingIcon.setVisibility(View.GONE);
            holder.statusServerReceivedIcon.setVisibility(View.GONE);
            holder.statusClientReceivedIcon.setVisibility(View.GONE);
            holder.statusReadIcon.setVisibility(View.GONE);

            // Status icons show only for outgoing last messages, and not while typing, recording
            // or a notice takes the row. Status 1 shows error; any other value up to 2, including
            // 0 or negatives, shows sending; 3, 4 and 5 show server-received, client-received and
            // read; higher values show none.
            if ((c.isOutgoing) && (!(isTyping || isRecording || isNotice))) {
                // Delivery status of the last outgoing message

                if (c.messageStatus == 1)
                    holder.statusErrorIcon.setVisibility(View.VISIBLE);

                else if (c.messageStatus <= 2)
                    holder.statusSendingIcon.setVisibility(View.VISIBLE);

                else if (c.messageStatus == 3)
                    holder.statusServerReceivedIcon.setVisibility(View.VISIBLE);

                else if (c.messageStatus == 4)
                    holder.statusClientReceivedIcon.setVisibility(View.VISIBLE);

                else if (c.messageStatus == 5)
                    holder.statusReadIcon.setVisibility(View.VISIBLE);

            }

            int unreadCount = c.unreadCount;

            // A negative count means not counted yet: it is read from the database once and cached
            // on the Conversation for later draws.
            if (unreadCount < 0) {
                unreadCount = ApiHelper.instance.getUnreadCount(c.name);
                c.unreadCount = unreadCount;
            }

            // The badge shows at most 99; e.g. 150 unread shows "99".
            if (unreadCount > 99)
                unreadCount = 99;

            holder.badgeText.setText(String.format(Locale.ENGLISH, "%d", unreadCount));

            // Together with the zero check below, a positive count always shows the badge and zero
            // always hides it.
            if ((!(c.messageType == ActivityEvent.Kind.NOTICE.code)) || (unreadCount > 0))
                holder.badgeContainer.setVisibility(View.VISIBLE);

            if (unreadCount == 0)
                holder.badgeContainer.setVisibility(View.GONE);

            // User rows from search hide badge and time. Conversations with no last message also
            // hide the subtitle.
            if (c.type == Conversation.Type.USER) {
                holder.badgeContainer.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);

            } else if ((c.lastMessage == null) || (c.lastMessage.isEmpty())) {
                holder.badgeContainer.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                holder.subtitle.setVisibility(View.GONE);
            }

            if (c.isGroup) {
                GenericDraweeHierarchy hierarchy = holder.icon.getHierarchy();

                if (c.isBroadcast) {
                    holder.icon.setImageURI(Uri.parse(String.format("res:///%d", R.drawable.ic_broadcast_message)));

                } else {
                    hierarchy.setPlaceholderImage(getResources().getDrawable(R.drawable.ic_avatar_group_56dp, null));

                    holder.icon.setImageURI(Uri.parse(AppController.instance.config.getGroupAvatarUrl(c.name)));
                }

                if (c.isMuted) holder.mutedIcon.setVisibility(View.VISIBLE);

            } else {
                GenericDraweeHierarchy hierarchy = holder.icon.getHierarchy();
                hierarchy.setPlaceholderImage(getResources().getDrawable(R.drawable.ic_avatar_person_list_56dp, null));
                holder.icon.setImageURI(Uri.parse(AppController.instance.config.buildAvatarUrl(c.name)));

            }

            // showHeader is set by the filter's publishResults: "Conversas" above the first
            // matched conversation, "Pessoas" above the first user row. Row 0 drops the top
            // margin.
            if (c.showHeader) {
                String title = "Conversas";

                if (c.type == Conversation.Type.USER)
                    title = "Pessoas";

                if (position == 0)
                    holder.marginView.setVisibility(View.GONE);
                else
                    holder.marginView.setVisibility(View.VISIBLE);

                holder.headerTitle.setText(title);

                holder.headerView.setVisibility(View.VISIBLE);
                holder.headerView.setClickable(true);

            } else
                holder.headerView.setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Matches against the full list in performFiltering, which the Filter base class runs off
         * the UI thread. publishResults then runs on the UI thread and swaps the adapter's rows.
         */
        public Filter filter = new Filter() {

            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                final ArrayList<Conversation> list = new ArrayList<Conversation>();
                List<Conversation> allList;
                // The full list as it is now; a reload puts a new list in its place
                final List<Conversation> conversations = ConversationListFragment.this.conversations;

                // A conversation matches when its title contains the query, ignoring case; direct
                // conversations also match on their name, groups never do. E.g. query "ob" keeps a
                // direct conversation named "Bob" whatever its title. A null constraint returns
                // the full list unfiltered.
                if ((constraint != null) && (conversations != null)) {
                    int length = conversations.size();
                    int i = 0;

                    while (i < length) {
                        Conversation c = conversations.get(i);
                        boolean isNameMatch = false;
                        boolean isSubjectMatch = false;

                        if ((c.name != null) && (c.name.toLowerCase().contains(constraint.toString().toLowerCase())))
                            isNameMatch = true;

                        if ((c.getTitle() != null) && (c.getTitle().toLowerCase().contains(constraint.toString().toLowerCase())))
                            isSubjectMatch = true;

                        if ((!c.isGroup && isNameMatch) || (isSubjectMatch))
                            list.add(c);

                        i++;
                    }

                    allList = list;
                    results.values = list;

                } else {
                    allList = conversations;
                    results.values = conversations;
                }

                // The count covers matched conversations only; user rows are added later in
                // publishResults.
                results.count = allList.size();

                return results;

            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // The first result opens the "Conversas" section. The flag is set on a shared
                // Conversation object, so an earlier search's flags are cleared first.
                visibleConversations = (ArrayList<Conversation>) results.values;

                for (Conversation c : visibleConversations)
                    c.showHeader = false;

                if (visibleConversations.size() > 0)
                    visibleConversations.get(0).showHeader = true;

                if ((constraint != null) && (constraint.length() >= 0)) {
                    final ArrayList<FavoriteInfo> favorites = new ArrayList<FavoriteInfo>();
                    ArrayList<Conversation> newConversations = new ArrayList<Conversation>();

                    // Followed users not yet in a conversation whose nick or name matches the search
                    SQLiteOpenHelper db = ApiHelper.instance;
                    String query = constraint.toString().toLowerCase();
                    ArrayList<FavoriteInfo> users;

                    // The read holds the helper's monitor, the same lock
                    // ConfirmDeleteClickListener takes for its group writes.
                    synchronized (db) {
                        // Selects followed users not marked as chatting whose nick or name
                        // contains the search text; e.g. "ob" becomes the LIKE pattern %ob%. The
                        // text is bound as a parameter rather than pasted into the SQL.
                        String sql = String.format("SELECT * FROM %s WHERE %s=1 AND %s<>1 AND (%s LIKE ? OR %s LIKE ?)",
                                "my_user", "following", "chatting", "nick", "name");
                        String pattern = "%" + query + "%";
                        SQLiteDatabase database = db.getReadableDatabase();
                        users = new ArrayList<FavoriteInfo>();
                        Cursor cursor = null;

                        // A failed query is printed and keeps whatever rows were read before it
                        // failed; the cursor is closed either way.
                        try {
                            cursor = database.rawQuery(sql, new String[]{pattern, pattern});

                            if (cursor.moveToFirst()) {
                                do {
                                    users.add(FavoriteInfo.fromCursor(cursor));
                                } while (cursor.moveToNext());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    }

                    favorites.addAll(users);

                    for (FavoriteInfo user : favorites) {

                        try {
                            // Each followed user becomes a USER row. With a display name, the name
                            // is stored as displayName and the nick goes into lastMessage, which
                            // getView shows as the subtitle.
                            Conversation c = new Conversation();
                            c.name = user.nick;

                            if ((user.getName() == null) || (user.getName().isEmpty())) {
                                c.displayName = user.nick;

                            } else {
                                c.displayName = user.getName();
                                c.lastMessage = user.nick;
                            }

                            c.type = Conversation.Type.USER;
                            c.userFlags = user.userFlags;
                            c.isGroup = false;

                            newConversations.add(c);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // The first user row opens the "Pessoas" section; the new rows go after the
                    // matched conversations.
                    if (newConversations.size() > 0) {
                        newConversations.get(0).showHeader = true;
                        visibleConversations.addAll(newConversations);
                    }

                }

                // results.count covers only the matched conversations, not the users added above,
                // so the rows shown are counted. The list is invalidated only when it is empty.
                if (visibleConversations.size() > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }

        };

        @Override
        public Filter getFilter() {
            return filter;
        }

    }

    /**
     * Always reports no active search to the host, whatever searchQuery holds.
     */
    @Override
    public boolean isSearchActive() {
        return false;
    }

    @Override
    public void applySearchFilter(CharSequence pattern, boolean isMultiPhone) {
        // Search text from the host is applied through filterConversations.
        filterConversations(pattern);
    }

    @Override
    public void clearFilter() {
        // Empties the shown rows in place and forgets the query without touching the full list;
        // the next load or filter brings rows back.
        searchQuery = "";
        visibleConversations.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void resetSearch() {
        // An empty pattern turns pull-to-refresh back on and reloads the full list.
        filterConversations("");
    }

    @Override
    public void onChatCleared() {
        // Scrolls back to the top row when there is anything to show.
        if (!visibleConversations.isEmpty())
            if (this.listView != null)
                this.listView.setSelection(ConversationListFragment.DEFAULT_POSITION);
    }

    @Override
    public void onTypingStarted() {
        // Empties the shown rows in place like clearFilter, but keeps searchQuery as it is.
        visibleConversations.clear();
        adapter.notifyDataSetChanged();
    }

}
