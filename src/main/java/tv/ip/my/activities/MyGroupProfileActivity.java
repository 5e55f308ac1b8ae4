/*
 * Shows and edits a chat group, and creates new ones. With no id, the name, the member list and
 * the picked photo stay local until save sends them in one create request. With an id,
 * loadGroupInfo asks the server and parseGroupInfo copies its reply into the fields. The
 * RecyclerView adapter draws everything from those fields: row 0 for the group and one row per
 * member, with the admin flag deciding which controls appear. Some requests show a progress dialog
 * that hides itself after a timeout, and static methods such as onGroupUpdated and onTokenRevoked
 * reload or close the screen once a change is done.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.chat.client.db.ApiHelper;
import app.chat.client.model.Group;
import app.controller.AppController;
import app.core.client.model.GroupInfo;
import app.model.FavoriteInfo;
import app.ui.handlers.GroupCheckListener;
import app.ui.handlers.GroupFollowClickListener;
import app.ui.handlers.GroupInfoCallback;
import app.ui.handlers.GroupMemberToggleListener;
import app.ui.handlers.GroupMuteClickListener;
import app.ui.handlers.GroupOptionClickListener;
import app.ui.handlers.GroupPhotoChooserListener;
import app.ui.handlers.GroupDeleteClickListener;
import app.ui.handlers.GroupRevokeLinkClickListener;
import app.ui.handlers.GroupShareClickListener;
import app.ui.handlers.GroupShareInviteClickListener;
import app.ui.handlers.GroupUpdateCallback;
import app.ui.handlers.GroupAdminCallback;
import app.ui.handlers.MyGroupPropertyCallback;
import app.ui.handlers.MyGroupSaveCallback;
import app.ui.handlers.MyGroupUpdateCallback;
import app.ui.handlers.OpenGroupImageClickListener;
import app.util.dialogs.DialogType;
import tv.ip.aulaam.R;

/**
 * A group's or broadcast list's profile. Started without EXTRA_GROUP_ID it makes a new one (a
 * broadcast list with EXTRA_IS_BROADCAST): the user names it, adds members by nick, may pick a
 * photo, and saves. Started with EXTRA_GROUP_ID it shows the group as the server gives it: photo,
 * name, members, the followers and mute switches, the invite link with share and revoke, and, for
 * an admin, renaming, adding, promoting and removing members, and the options (deleting the group).
 * <p>
 * The list's first row is the group itself; the others are the members.
 */
public class MyGroupProfileActivity extends AppCompatActivity {

    /**
     * Read once in onCreate. Its absence puts the screen into new-group mode, and parseGroupInfo
     * later replaces groupId with the server's id.
     */
    public static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    public static final String EXTRA_IS_BROADCAST = "EXTRA_IS_BROADCAST";
    /** The request code of the photo picked for a new group (CropImageActivity's result). */
    public static final int REQUEST_PHOTO = 100;
    /** The id of the group's options dialog (showOptions). */
    public static final int OPTIONS_DIALOG = 101;

    /**
     * Both fields are set to the same AppController.instance in onCreate.
     */
    public AppController appController;
    public AppController controller;

    /** The group's id; null while a new group is made. */
    public String groupId;
    /** The group's id, admin flag (the user's) and photo id. */
    public Group group;
    /** The group's invite code. */
    public GroupInfo groupInfo;
    /**
     * Kept equal to the name field by the header row's TextWatcher; save refuses it while it is
     * empty or blank.
     */
    public String groupName = "";
    public boolean isBroadcast;
    /**
     * followersEnabled holds the server's "followers" flag; the switch showing it appears only to
     * admins of an existing group.
     */
    public boolean followersEnabled;
    /** The user muted the group. */
    public boolean muted;
    /** The options dialog's checkbox: delete the group's messages here too. */
    public boolean checked;
    /** The members (nick and name): those added, for a new group. */
    public final List<FavoriteInfo> members = new ArrayList<FavoriteInfo>();
    /** The admins' nicks, in lower case. */
    public final Set<String> admins = new HashSet<String>();
    /** The photo picked for a new group (a JPEG), or null. */
    public Uri photoUri;

    public AlertDialog revokeDialog;
    /** The photo chooser or the options dialog, while shown. */
    public Dialog currentDialog;
    public View loadingView;
    public RecyclerView listView;
    public GroupProfileAdapter adapter;

    /**
     * Created on the first showProgress and reused for every later request.
     */
    ProgressDialog progressDialog;
    /**
     * Bound to the main looper, so the timeout's hideProgress runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks can cancel the pending timeout by identity before a
     * new one is posted or when the dialog is hidden.
     */
    final Runnable progressTimeout = new Runnable() {
        @Override
        public void run() {
            hideProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile);
        appController = AppController.instance;
        controller = appController;
        groupId = getIntent().getStringExtra(EXTRA_GROUP_ID);
        isBroadcast = getIntent().getBooleanExtra(EXTRA_IS_BROADCAST, false);
        group = new Group();
        group.id = groupId;
        // The maker of a new group gets the admin controls (name, photo, adding members, saving).
        // For an existing group this stays false until the server's reply says otherwise.
        group.isAdmin = groupId == null;
        groupInfo = new GroupInfo();
        groupInfo.groupId = groupId;

        loadingView = findViewById(R.id.group_loading);
        listView = findViewById(R.id.group_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GroupProfileAdapter(this);
        listView.setAdapter(adapter);
        // A new group has nothing to load, so the list shows only the header row until members are
        // added.
        if (groupId != null) {
            loadGroupInfo();
        }
    }

    /** Loads the group from the server (GroupInfoCallback), showing the loading view meanwhile. */
    void loadGroupInfo() {
        // Only hideLoading hides the loading view again.
        loadingView.setVisibility(View.VISIBLE);
        appController.apiClient.requestGroupInfo(groupId, new GroupInfoCallback(this));
    }

    /** Reads the server's {"body": group} into the screen's fields. */
    public static void parseGroupInfo(MyGroupProfileActivity a, Object response) throws JSONException {
        JSONObject body = ((JSONObject) response).getJSONObject("body");
        // The server's id replaces the one from the intent, both on the screen and in the two
        // model objects.
        a.groupId = body.getString("id");
        a.group.id = a.groupId;
        // optBoolean gives false when the key is missing, so a reply without "admin" hides the
        // admin controls.
        a.group.isAdmin = body.optBoolean("admin");
        a.group.avatar = text(body, "avatar");
        a.groupInfo.groupId = a.groupId;
        a.groupInfo.inviteCode = text(body, "invite_code");
        // optString gives an empty string for a missing name, which save would then refuse.
        a.groupName = body.optString("name");
        a.isBroadcast = body.optBoolean("broadcast");
        a.followersEnabled = body.optBoolean("followers");
        a.muted = body.optBoolean("mute");
        // getJSONArray throws when "members" is missing, after the fields above are already
        // updated.
        JSONArray list = body.getJSONArray("members");
        // Both collections are emptied first, so a reload replaces the old members instead of
        // adding to them.
        a.members.clear();
        a.admins.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject member = list.getJSONObject(i);
            a.members.add(FavoriteInfo.parseProfile(member));
            if (member.optBoolean("admin")) {
                // Stored in lower case because bindMember looks nicks up in lower case, so "Ana"
                // and "ana" count as one admin.
                a.admins.add(member.getString("nick").toLowerCase());
            }
        }
    }

    /**
     * Returns null when the key is absent or holds JSON null, and the value as text otherwise, so
     * callers can test for a missing avatar or invite code with a null check.
     */
    private static String text(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    /**
     * Rebinds only row 0, the group's row; member rows are left as they are.
     */
    public void updateGroupViews() {
        adapter.notifyItemChanged(0);
    }

    /**
     * Rebinds every row, since the member count may have changed.
     */
    public void updateMembers() {
        adapter.notifyDataSetChanged();
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /** Tells the user why a request failed (the server's reply, or no reply). */
    public void handleError(Object response) {
        Toast.makeText(this, AppController.describeError(response), Toast.LENGTH_SHORT).show();
    }

    /** Shows the progress dialog until hideProgress, for timeoutMs at most. */
    public void showProgress(DialogType type, int timeoutMs) {
        // The user cannot cancel the dialog, so it goes away only through hideProgress or the
        // timeout.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.group_wait));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        // Any earlier timeout is dropped first. If the dialog is shown at 0 s and again at 30 s,
        // each time with 60000 ms, it closes at 90 s, not at 60 s.
        handler.removeCallbacks(progressTimeout);
        handler.postDelayed(progressTimeout, timeoutMs);
    }

    public void hideProgress() {
        // Cancels the timeout so it cannot fire later and hide a dialog shown for a following
        // request.
        handler.removeCallbacks(progressTimeout);
        // Leaves the dialog alone when none was made or it is not showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** A new group was saved (the screen closes), or the group changed on the server (it loads again). */
    public static void onGroupUpdated(MyGroupProfileActivity a) {
        a.hideProgress();
        // A null groupId means the screen was making a new group, so it closes instead of
        // reloading.
        if (a.groupId == null) {
            a.finish();
        } else {
            a.loadGroupInfo();
        }
    }

    /**
     * Reloads the whole group, members and flags included, instead of patching the local lists.
     */
    public static void onMemberPropertyChanged(MyGroupProfileActivity a) {
        a.loadGroupInfo();
    }

    /** The invite code was replaced: the new one is loaded. */
    public static void onTokenRevoked(MyGroupProfileActivity a) {
        a.hideProgress();
        a.loadGroupInfo();
    }

    /**
     * The options' action: deletes the group on the server (MyGroupPropertyCallback then leaves a
     * notice and closes the screen), and its messages here first when the checkbox was ticked.
     * The second argument is not read (its caller passes null).
     */
    public static void deleteGroup(MyGroupProfileActivity a, Object unused) {
        // Closes the options dialog that led here, if it is still set.
        if (a.currentDialog != null) {
            a.currentDialog.dismiss();
        }
        if (a.checked) {
            // Local messages are removed before the server request is sent, so they are gone even
            // when that request fails.
            ApiHelper.instance.clearGroupData(a.groupId);
        }
        // With 60000 ms, the progress dialog hides itself after one minute if no reply has hidden
        // it.
        a.showProgress(DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
        a.appController.apiClient.deleteGroup(a.groupId, new MyGroupPropertyCallback(a));
    }

    /** Shares the group's name and link. */
    public static void shareGroup(MyGroupProfileActivity a, String groupId) {
        // Builds the message from the group's name and the group_url string followed by the id
        // passed in.
        a.appController.shareText(a, a.getString(R.string.group_share_message, a.groupName, a.getString(R.string.group_url) + groupId));
    }

    /** Shows the dialog with this id: OPTIONS_DIALOG (the delete option and its checkbox). */
    public void showOptions(int id) {
        if (id != OPTIONS_DIALOG) {
            return;
        }
        // Reset on every opening, so the delete-messages checkbox starts unticked.
        checked = false;
        RecyclerView options = new RecyclerView(this);
        options.setLayoutManager(new LinearLayoutManager(this));
        options.setAdapter(new OptionsAdapter(this));
        // Kept in currentDialog so deleteGroup can dismiss it.
        currentDialog = new AlertDialog.Builder(this).setTitle(groupName).setView(options).show();
    }

    /** The photo chooser: gallery, camera and, when the group has a photo, viewing it. */
    void showPhotoChooser() {
        String[] items = getResources().getStringArray(R.array.group_photo_options);
        // Shows two entries of group_photo_options without an avatar and three with one; the array
        // needs at least that many entries, or arraycopy throws.
        int count = group.avatar != null ? 3 : 2;
        String[] shown = new String[count];
        System.arraycopy(items, 0, shown, 0, count);
        currentDialog = new AlertDialog.Builder(this).setItems(shown, new GroupPhotoChooserListener(this, groupId)).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted pick that carries data is kept; a cancelled pick leaves photoUri as it
        // was.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null) {
            photoUri = data.getData();
            // Row 0 then shows the picked photo ahead of any server avatar.
            updateGroupViews();
        }
    }

    /** Creates the new group (MyGroupSaveCallback), or renames the group (MyGroupUpdateCallback). */
    void save() {
        // Blank names are refused: "   " trims to empty and shows group_name_required.
        if (groupName.trim().isEmpty()) {
            Toast.makeText(this, R.string.group_name_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (groupId != null) {
            // An existing group is only renamed; its photo and members are not sent here.
            appController.apiClient.updateGroup(groupId, groupName, null, new MyGroupUpdateCallback(this));
            return;
        }
        String photo = null;
        if (photoUri != null) {
            try {
                // The whole file is read into memory and Base64-encoded without line breaks; a
                // read error shows group_photo_error and sends nothing.
                photo = Base64.encodeToString(read(photoUri), Base64.NO_WRAP);
            } catch (IOException e) {
                Toast.makeText(this, R.string.group_photo_error, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        List<String> nicks = new ArrayList<String>();
        for (FavoriteInfo member : members) {
            nicks.add(member.nick);
        }
        // The progress dialog is shown only for creation; renaming goes ahead without it.
        showProgress(DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
        appController.apiClient.createGroup(groupName.trim(), isBroadcast, nicks, photo, new MyGroupSaveCallback(this));
    }

    private byte[] read(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        // openInputStream can return null; turning that into an IOException lets save handle it
        // like a read error.
        if (in == null) {
            throw new IOException("no content: " + uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closed in finally, so the stream is released on a read error too.
            in.close();
        }
    }

    /** Adds a member by nick: to the list of a new group, or on the server (GroupUpdateCallback). */
    void addMember(String nick) {
        nick = nick.trim();
        // Ignores empty nicks, the user's own nick and nicks already in the list, all compared
        // without regard to case.
        if (nick.isEmpty() || nick.equalsIgnoreCase(appController.getUserName()) || isMember(nick)) {
            return;
        }
        if (groupId == null) {
            // A new group keeps the nick in the local list, and save sends it with the rest.
            members.add(new FavoriteInfo(nick));
            updateMembers();
        } else {
            // An existing group asks the server; the local list is not changed here.
            appController.apiClient.updateGroupMember(groupId, nick, false, true, new GroupUpdateCallback(this));
        }
    }

    private boolean isMember(String nick) {
        for (FavoriteInfo member : members) {
            // Compared without case, matching how nicks are compared elsewhere on this screen.
            if (member.nick.equalsIgnoreCase(nick)) {
                return true;
            }
        }
        return false;
    }

    /** Makes the member an admin (GroupAdminCallback). */
    void makeAdmin(FavoriteInfo member) {
        appController.apiClient.updateGroupMember(groupId, member.nick, true, true, new GroupAdminCallback(this));
    }

    /** Takes the member out: of the list of a new group, or on the server (MyGroupPropertyCallback). */
    void removeMember(FavoriteInfo member) {
        if (groupId == null) {
            // The member comes from this list's own row, so remove finds it.
            members.remove(member);
            updateMembers();
            return;
        }
        // An existing group shows progress until the reply comes or one minute passes.
        showProgress(DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
        appController.apiClient.updateGroupMember(groupId, member.nick, false, false, new MyGroupPropertyCallback(this));
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog and drops the pending timeout before the screen goes away.
        hideProgress();
        super.onDestroy();
    }

    /** The profile's list: the group's row, then one row per member. */
    public static class GroupProfileAdapter extends RecyclerView.Adapter<GroupMemberViewHolder> {
        static final int TYPE_GROUP = 0;
        static final int TYPE_MEMBER = 1;

        public final MyGroupProfileActivity activity;

        public GroupProfileAdapter(MyGroupProfileActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            // One header row plus one row per member, so three members give four rows.
            return 1 + activity.members.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_GROUP : TYPE_MEMBER;
        }

        @NonNull
        @Override
        public GroupMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Member rows need no listeners here, because bindMember sets theirs on each bind.
            if (viewType == TYPE_MEMBER) {
                return new GroupMemberViewHolder(inflater.inflate(R.layout.group_member_item, parent, false));
            }
            // The header's listeners are set once here, not in onBindViewHolder, so rebinding does
            // not stack more watchers on the name field.
            final GroupMemberViewHolder holder = new GroupMemberViewHolder(inflater.inflate(R.layout.group_profile_header, parent, false));
            holder.nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit goes straight into groupName, which save and the share text read.
                    activity.groupName = s.toString();
                }
            });
            holder.photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showPhotoChooser();
                }
            });
            holder.saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.save();
                }
            });
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.addMember(holder.nickEdit.getText().toString());
                    // The nick field is cleared whether or not addMember accepted the nick.
                    holder.nickEdit.setText("");
                }
            });
            holder.followersSwitch.setOnClickListener(new GroupFollowClickListener(this, holder));
            holder.muteSwitch.setOnClickListener(new GroupMuteClickListener(this, holder));
            holder.shareButton.setOnClickListener(new GroupShareClickListener(this));
            holder.shareInviteButton.setOnClickListener(new GroupShareInviteClickListener(this));
            holder.revokeButton.setOnClickListener(new GroupRevokeLinkClickListener(this));
            holder.optionsButton.setOnClickListener(new GroupOptionClickListener(this));
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull GroupMemberViewHolder holder, int position) {
            MyGroupProfileActivity a = activity;
            boolean isNew = a.groupId == null;
            boolean admin = a.group.isAdmin;
            // A row at position p > 0 shows members[p - 1].
            if (position > 0) {
                bindMember(holder, a.members.get(position - 1), isNew, admin);
                return;
            }
            // A freshly picked photo wins over the server avatar; with neither, the view keeps
            // whatever it showed before.
            if (a.photoUri != null) {
                holder.photoView.setImageURI(a.photoUri);
            } else if (a.group.avatar != null) {
                holder.photoView.setImageURI(a.appController.config.getImageUrl(a.group.avatar));
            }
            // The image opens only when there is a server avatar; null clears the listener a
            // recycled view may still hold.
            holder.photoView.setOnClickListener(a.group.avatar != null ? new OpenGroupImageClickListener(this) : null);
            // setText runs only when the text differs, so a rebind while the user types does not
            // reset the field, and the watcher does not run again for nothing.
            if (!holder.nameEdit.getText().toString().equals(a.groupName)) {
                holder.nameEdit.setText(a.groupName);
            }
            // Admin rights gate renaming, the photo, saving and adding members; for a new group
            // admin is true.
            holder.nameEdit.setEnabled(admin);
            show(holder.photoButton, admin);
            show(holder.saveButton, admin);
            show(holder.addRow, admin);
            holder.followersSwitch.setChecked(a.followersEnabled);
            holder.muteSwitch.setChecked(a.muted);
            show(holder.followersSwitch, !isNew && admin);
            show(holder.muteSwitch, !isNew);
            // The invite link shows only for an existing, non-broadcast group with an invite code;
            // revoking it also needs admin rights.
            boolean invite = !isNew && !a.isBroadcast && a.groupInfo.getInviteCode() != null;
            holder.inviteText.setText(invite ? a.getString(R.string.group_url) + a.groupInfo.getInviteCode() : "");
            show(holder.inviteText, invite);
            show(holder.shareInviteButton, invite);
            show(holder.revokeButton, invite && admin);
            // Share and options need an existing group, and options also need admin rights.
            show(holder.shareButton, !isNew);
            show(holder.optionsButton, !isNew && admin);
        }

        private void bindMember(GroupMemberViewHolder holder, final FavoriteInfo member, boolean isNew, boolean admin) {
            final MyGroupProfileActivity a = activity;
            // Shows "name (nick)", for example "Ana (ana1)", or the nick alone when the name is
            // null or empty.
            holder.nameText.setText(member.name != null && !member.name.isEmpty() ? member.name + " (" + member.nick + ")" : member.nick);
            holder.avatarView.setImageURI(a.appController.config.buildAvatarUrl(member.nick));
            show(holder.adminText, a.admins.contains(member.nick.toLowerCase()));
            // Rows are recycled, so the expanded actions start collapsed on every bind.
            holder.expandedView.setVisibility(View.GONE);
            // Admins can open actions on every member except themselves; null clears a listener
            // left over from a recycled row.
            boolean editable = admin && !member.nick.equalsIgnoreCase(a.appController.getUserName());
            holder.itemView.setOnClickListener(editable ? new GroupMemberToggleListener(this, holder) : null);
            // Make-admin is offered only in existing groups, and only on members who are not yet
            // admins.
            show(holder.makeAdminButton, !isNew && !a.admins.contains(member.nick.toLowerCase()));
            holder.makeAdminButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    a.makeAdmin(member);
                }
            });
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    a.removeMember(member);
                }
            });
        }

        private static void show(View view, boolean shown) {
            // GONE, not INVISIBLE, so hidden controls take no space in the row.
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /** A row of the profile's list: the group's row (the first) or a member's. */
    public static class GroupMemberViewHolder extends RecyclerView.ViewHolder {
        // The group's row
        public final SimpleDraweeView photoView;
        public final Button photoButton;
        public final EditText nameEdit;
        public final Button saveButton;
        public final View addRow;
        public final EditText nickEdit;
        public final Button addButton;
        public final SwitchCompat followersSwitch;
        public final SwitchCompat muteSwitch;
        public final TextView inviteText;
        public final Button shareButton;
        public final Button shareInviteButton;
        public final Button revokeButton;
        public final Button optionsButton;
        // A member's row
        public final SimpleDraweeView avatarView;
        public final TextView nameText;
        public final TextView adminText;
        /** The member's actions, opened by a click on the row. */
        public final View expandedView;
        public final Button makeAdminButton;
        public final Button removeButton;

        /**
         * Looks up the ids of both layouts. findViewById gives null for ids absent from the
         * inflated layout, so only the fields of the row's own kind may be used.
         */
        public GroupMemberViewHolder(View view) {
            super(view);
            photoView = view.findViewById(R.id.group_photo);
            photoButton = view.findViewById(R.id.group_photo_edit);
            nameEdit = view.findViewById(R.id.group_name);
            saveButton = view.findViewById(R.id.group_save);
            addRow = view.findViewById(R.id.group_add_member_row);
            nickEdit = view.findViewById(R.id.group_member_nick);
            addButton = view.findViewById(R.id.group_member_add);
            followersSwitch = view.findViewById(R.id.group_followers);
            muteSwitch = view.findViewById(R.id.group_mute);
            inviteText = view.findViewById(R.id.group_invite_link);
            shareButton = view.findViewById(R.id.group_share);
            shareInviteButton = view.findViewById(R.id.group_share_invite);
            revokeButton = view.findViewById(R.id.group_revoke);
            optionsButton = view.findViewById(R.id.group_options);
            avatarView = view.findViewById(R.id.group_member_avatar);
            nameText = view.findViewById(R.id.group_member_name);
            adminText = view.findViewById(R.id.group_member_admin);
            expandedView = view.findViewById(R.id.group_member_expanded);
            makeAdminButton = view.findViewById(R.id.group_member_make_admin);
            removeButton = view.findViewById(R.id.group_member_remove);
        }
    }

    /** The options dialog's rows: the checkbox, then the delete button. */
    public static class OptionsAdapter extends RecyclerView.Adapter<OptionViewHolder> {
        public final MyGroupProfileActivity activity;

        public OptionsAdapter(MyGroupProfileActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            // Fixed at two rows. The position doubles as the view type, which picks the layout in
            // onCreateViewHolder.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == 0 ? R.layout.group_option_check : R.layout.group_option_button;
            return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
            if (position == 0) {
                // Reflects checked, which showOptions resets to false.
                holder.box.setChecked(activity.checked);
                holder.box.setOnClickListener(new GroupCheckListener(this, holder));
            } else {
                // The whole row, not a button inside it, takes the delete click.
                holder.itemView.setOnClickListener(new GroupDeleteClickListener(this));
            }
        }
    }

    public static class OptionViewHolder extends RecyclerView.ViewHolder {
        /** The checkbox (null on the button's row). */
        public final CompoundButton box;

        public OptionViewHolder(View view) {
            super(view);
            box = view.findViewById(R.id.group_option_box);
        }
    }
}
