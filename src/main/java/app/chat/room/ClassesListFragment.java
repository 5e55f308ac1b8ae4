/*
 * Shows a swipe-refreshable list of classes from the contacts manager and, depending on type,
 * opens a tapped class as a new activity or as a chat room fragment embedded in this view.
 * loadClasses first redraws the list from the cache on the main thread, then asks the server for
 * room data if the stored last-load time is too old, and redraws again after merging the reply.
 * nextRefreshTime throttles refreshes: five minutes after a successful merge, one minute after an
 * error. onResume and the swipe gesture both call loadClasses, so the views from onCreateView must
 * already exist.
 */
package app.chat.room;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import app.controller.ApiCallback;
import app.controller.ApiClient;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.controller.ClassRepository;
import app.chat.client.db.ApiHelper;
import app.model.ClassItem;
import app.model.FragmentHolder;
import app.ui.handlers.VideoPlayerController;
import app.util.ActivityEvent;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.aulaam.R;
import tv.ip.my.activities.ChatRoomActivity;
import tv.ip.my.activities.ClassesActivity;
import tv.ip.my.activities.MyMainActivity;

public class ClassesListFragment extends ControllerFragment implements MyMainActivity.ListFragmentCallbacks, FragmentHolder, RoomChatFragment.OnCloseListener {
    /**
     * Chooses what a tap does: 1 starts ClassesActivity, 2 starts ChatRoomActivity, 3 opens the
     * chat room inside this fragment, and any other value does nothing; onCreate defaults it to 2.
     */
    public int type;
    public ClassesAdapter adapter;
    public List<ClassItem> classes;
    public ListView listView;
    public View emptyListView;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Epoch milliseconds before which loadClasses only stops the refresh spinner; 0 means the next
     * call is never throttled.
     */
    public long nextRefreshTime = 0;

    // In embedded mode a single class is opened right away
    public static void onClassesLoaded(ClassesListFragment classesListFragment) {
        Logger.log("ClassesListFragment", "onClassesLoaded()");
        // All four checks must hold, e.g. type 3 with exactly one class opens it, while two
        // classes open nothing; pendingAutoOpen is not cleared here, so the null check on
        // chatRoomFragment is what keeps a later reload from opening a second room.
        if (classesListFragment.pendingAutoOpen && 3 == classesListFragment.type
                && classesListFragment.chatRoomFragment == null && classesListFragment.classes.size() == 1) {
            classesListFragment.openChatRoom(classesListFragment.controller.contactsManager.getClasses().get(0));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppController.debugLogging) Log.d("ClassesListFragment", "onCreate");
        this.type = 2;
        // Saved state wins over the fragment arguments
        Bundle bundle = savedInstanceState;
        if (bundle == null || !bundle.containsKey("type")) {
            bundle = getArguments();
        }
        if (bundle != null) {
            // When neither bundle holds "type", getInt falls back to 2, matching the default set
            // above.
            this.type = bundle.getInt("type", 2);
        }
        // Reset so the first loadClasses after creation always runs.
        this.nextRefreshTime = 0;

    }

    /**
     * Removes the embedded chat room, hides its container and clears chatRoomFragment so
     * onClassesLoaded may auto-open again; it returns early with no activity, a finishing activity
     * or no open room, and swallows any exception, such as commit failing after state was saved.
     */
    public void closeChatRoom(){
        try {
            if (getActivity() == null || getActivity().isFinishing() || this.chatRoomFragment == null) {
                return;
            }
            FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();

            transaction.remove(this.chatRoomFragment);
            transaction.commit();

            this.chatRoomRoot.setVisibility(View.GONE);
            this.chatRoomFragment = null;

        } catch (Exception ignored){}
    }


    public final void loadClasses() {
        // Throttle check; the spinner must still be stopped here or a swipe would leave it
        // spinning.
        if (System.currentTimeMillis() < this.nextRefreshTime) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        Logger.log("ClassesListFragment", "loadClasses()");
        // The post means the cache load and UI update run later on the UI thread, after this
        // method has already decided below whether to hit the network.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A JSONException is ignored, so the list is drawn from whatever getClasses
                    // returns afterward.
                    controller.contactsManager.loadFromCache(false);
                } catch (JSONException e) {

                }
                classes = controller.contactsManager.getClasses();
                ClassesListFragment.onClassesLoaded(ClassesListFragment.this);
                // The empty view shows while the list is empty.
                if (!classes.isEmpty()) {
                    emptyListView.setVisibility(View.GONE);
                } else {
                    emptyListView.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);
            }
        });
        // Ask the server again only when the stored room data is old enough
        ClassRepository repository = controller.contactsManager;
        boolean requestNewData = false;
        // Null when no load time was ever stored, which always forces a request.
        Long lastLoadTs = ApiHelper.storage.getLong("ROOM_DATA_LAST_LOAD_TS_KEY");
        if (lastLoadTs == null) {
            if (AppController.debugLogging) Log.e("ROOMCHATLOG", "canRequestNewData NULL lastLoadTs");
            requestNewData = true;
        } else {
            long diff = System.currentTimeMillis() - lastLoadTs;
            // The rooms check comes last, so empty rooms give 15 minutes whatever the channels;
            // empty channels with rooms give 1 hour; otherwise 2 hours. A diff of 90 minutes
            // therefore requests data only when channels or rooms are empty.
            long maxAge = TimeUnit.HOURS.toMillis(2);
            if (repository.channels.isEmpty()) {
                maxAge = TimeUnit.HOURS.toMillis(1);
            }
            if (repository.rooms.isEmpty()) {
                maxAge = TimeUnit.MINUTES.toMillis(15);
            }
            if (AppController.debugLogging) Log.d("ROOMCHATLOG", "canRequestNewData diff: " + diff);
            if (diff > maxAge) {
                requestNewData = true;
            }
        }
        if (requestNewData) {
            ApiClient apiClient = this.controller.apiClient;
            ApiCallback callback = new ApiCallback() {
                @Override
                public void onSuccess(Object response, ActivityEvent.NotificationType notificationType) throws JSONException {
                    // Cast and read on the callback's thread; a reply without "body" throws
                    // JSONException out of onSuccess before anything is posted, leaving the
                    // spinner and throttle untouched.
                    JSONObject body = ((JSONObject) response).getJSONObject("body");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                controller.contactsManager.updateFromJson(body, false);
                                // Set only when the merge succeeded; a failed merge still redraws
                                // the list but leaves refreshes unthrottled.
                                ClassesListFragment.this.nextRefreshTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
                            } catch (JSONException e) {

                            }

                            classes = controller.contactsManager.getClasses();
                            ClassesListFragment.onClassesLoaded(ClassesListFragment.this);
                            if (!classes.isEmpty()) {
                                emptyListView.setVisibility(View.GONE);
                            } else {
                                emptyListView.setVisibility(View.VISIBLE);
                            }
                            adapter.notifyDataSetChanged();
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                }

                @Override
                public void onError(ApiRequest apiRequest, Object obj, ActivityEvent.NotificationType notificationType) {
                    swipeRefresh.setRefreshing(false);
                    // On error the list stays as drawn from the cache and another request waits
                    // one minute.
                    ClassesListFragment.this.nextRefreshTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
                }

            };
            // With no login or token nothing is sent and the listener is told instead; the cache
            // redraw posted above still runs.
            if (apiClient.login != null && apiClient.token != null) {
                apiClient.sendRequest("/room/user?mas_token=" + apiClient.token, ActivityEvent.NotificationType.NOTIFICATION_GET_CLASSES, callback);
            } else {
                apiClient.listener.onNotAuthenticated();
            }
        }

    }

    /**
     * Holds a row's subviews in the row's tag so a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView subtitleView;
        public TextView titleView;
        public SimpleDraweeView iconView;
        public ViewGroup headerView;
    }

    /**
     * Reads the fragment's classes field directly, so each reassignment of classes must be
     * followed by notifyDataSetChanged, as loadClasses does.
     */
    public class ClassesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            List<ClassItem> list = classes;
            if (list != null) {
                return list.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return classes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ClassItem item = classes.get(position);
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.person_list_row, null);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.listText);
                holder.subtitleView = convertView.findViewById(R.id.listSubText);
                holder.iconView = convertView.findViewById(R.id.listIcon);
                holder.headerView = convertView.findViewById(R.id.header);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleView.setText(item.title);
            // Header and subtitle are hidden on every bind, and every row gets the same avatar
            // through a res: URI built from the drawable's resource id.
            holder.headerView.setVisibility(View.GONE);
            holder.subtitleView.setVisibility(View.GONE);
            Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.classes_avatar)).build();
            holder.iconView.setImageURI(uri);


            return convertView;
        }
    }

    /**
     * The type stored here is read back in onCreate when no saved state holds one.
     */
    public static ClassesListFragment newInstance(int type) {
        ClassesListFragment classesListFragment = new ClassesListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        classesListFragment.setArguments(bundle);
        return classesListFragment;
    }

    /**
     * This and the following empty overrides up to onCtcpAck satisfy inherited callbacks and have
     * no effect in this fragment.
     */
    @Override
    public void onUserRelationsReceived(ActivityEvent activityEvent) {

    }

    @Override
    public void onChatNotification(ActivityEvent activityEvent) {

    }

    @Override
    public void onChatCleared() {

    }

    @Override
    public void onFragmentShown() {

    }

    @Override
    public void applySearchFilter(CharSequence charSequence, boolean z) {

    }

    @Override
    public void clearFilter() {

    }

    @Override
    public void onConnectionStateChanged(boolean z, boolean z2, boolean z3) {

    }

    @Override
    public void onCtcpAck(ActivityEvent activityEvent) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppController.debugLogging) Log.d("ClassesListFragment", "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (AppController.debugLogging) Log.d("ClassesListFragment", "onDetach");
    }

    @Override
    public void onVisibilityChanged(boolean z) {

    }

    /**
     * Registers this fragment with the host when it is a MyMainActivity and as the current item
     * when it is a VideoPlayerController; a host of another type causes the cast failure, which is
     * ignored.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            ((MyMainActivity) context).classesFragment = this;
        } catch (ClassCastException e) {

        }
        try {
            ((VideoPlayerController) context).setCurrentItem(this);
        } catch (Exception e2) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
      if (AppController.debugLogging) Log.d("ClassesListFragment", "onCreateView");
        View view = layoutInflater.inflate(R.layout.fragment_classes_list, viewGroup, false);
        listView = view.findViewById(R.id.list_view);
        emptyListView = view.findViewById(R.id.empty_list_view);
        // The empty view shows until the first load finds classes.
        emptyListView.setVisibility(View.VISIBLE);
        chatRoomRoot = view.findViewById(R.id.fragment_chat_room_root);
        chatRoomToolbar = view.findViewById(R.id.fragment_chat_room_toolbar);
        chatRoomLabel = view.findViewById(R.id.fragment_chat_room_toolbar_label);
        closeButton = view.findViewById(R.id.btn_close_chat_room_fragment);
        // The embedded chat room stays hidden until openChatRoom is called.
        chatRoomRoot.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeChatRoom();
            }
        });
        // An empty list gives the adapter something to count before loadClasses replaces it.
        classes = new ArrayList<>();
        adapter = new ClassesAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long j) {
                // The item comes from the current list, and types 1 and 2 pass its channel id as
                // EXTRA_CHANNEL to the started activity.
                ClassItem classItem = classes.get(position);
                Intent intent;
                if (2 == type)
                    intent = new Intent(requireContext(), ChatRoomActivity.class);
                else if (1 == type)
                    intent = new Intent(requireContext(), ClassesActivity.class);
                else {
                    if (3 == type) {
                        ClassesListFragment.this.openChatRoom(classItem);
                        return;
                    }
                    return;
                }
                intent.putExtra("EXTRA_CHANNEL", classItem.channelId);
                startActivity(intent);
            }
        });
        // Pull-to-refresh goes through loadClasses, so it too is subject to nextRefreshTime.
        this.swipeRefresh = view.findViewById(R.id.swipeContainer);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadClasses();
            }
        });
        this.swipeRefresh.setColorSchemeResources(R.color.accentColor);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("ClassesListFragment", "onResume()");
        // Each resume reloads, which with the throttle means at most one network check per
        // interval.
        loadClasses();
    }

    /**
     * Search is not supported here: this reports no active search and the related overrides are
     * empty.
     */
    @Override
    public boolean isSearchActive(){
        return false;
    };
    @Override
    public void refreshList(){

    };
    @Override
    public void resetSearch(){

    };
    @Override
    public void onMessageStatusChanged(long j2, int i2, boolean z){

    };
    @Override
    public void onTypingStarted(){

    };
    //Chat Room Fragment
    public View chatRoomRoot;
    public RoomChatFragment chatRoomFragment;
    public TextView chatRoomLabel;
    public ImageButton closeButton;
    public View chatRoomToolbar;
    /**
     * Auto-open in onClassesLoaded happens only while this is true; it starts false.
     */
    public boolean pendingAutoOpen = false;

   /**
    * Each call creates a new RoomChatFragment for the class's channel and places it in the chat
    * room container. This fragment becomes its close listener.
    */
   public final void openChatRoom(ClassItem contact) {
        FragmentManager fragmentManager;
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        this.chatRoomRoot.setVisibility(View.VISIBLE);
        // A new fragment is made on each call; replace below swaps out any chat room already in
        // the container.
        this.chatRoomFragment = RoomChatFragment.newInstance(2, contact.channelId);
        this.chatRoomFragment.closeListener = this;
        fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_chat_room_container, this.chatRoomFragment);
        transaction.commit();
        this.chatRoomToolbar.setVisibility(View.VISIBLE);
        this.chatRoomLabel.setText(contact.title);
        // The close button appears only with more than one class, so with a single class the
        // embedded room cannot be closed from here.
        if (classes.size() > 1) {
            this.closeButton.setVisibility(View.VISIBLE);
            return;
        }
      this.closeButton.setVisibility(View.GONE);
    }
}
