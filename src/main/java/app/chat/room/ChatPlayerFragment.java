package app.chat.room;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.controller.AppController;
import app.player.BackwardRunnable;
import app.player.ForwardRunnable;
import app.player.ItemListener;
import app.player.MuteVideoTask;
import app.player.PlayerCallback;
import app.player.Playlist;
import app.player.PlaylistItem;
import app.player.StopVideoTask;
import app.player.UnmuteRunnable;
import app.player.VideoPlayer;
import app.player.YouTubePlayerFragment;
import tv.ip.aulaam.R;

/**
 * The room's shared YouTube video (AppController.mediaPlayer): the player page with its control
 * buttons, and the room's playlist, whose entries are edited or removed through their menu
 * (PlaylistItem). It is the player's view, item and listener while it is shown; an edit is handed
 * on as the playlist's "yt" JSON (AppController.sendPlaylist).
 */
public class ChatPlayerFragment extends Fragment implements PlayerCallback, ItemListener, PlayerUpdateListener {

    public final VideoPlayer player = AppController.instance.mediaPlayer;
    public YouTubePlayerFragment playerFragment;
    public View videoPane;
    public Button playButton, muteButton;

    // The playlist editor: a copy of the player's playlist (items also in itemList, which the list shows)
    public Playlist playlist;
    public final List<PlaylistItem> itemList = new ArrayList<>();
    public ArrayAdapter<PlaylistItem> adapter;
    public View controlsView, saveButton, emptyView;
    public EditText editText, titleView;
    public PlaylistItem selectedItem;
    /** The player's JSON the editor was loaded from, and the editor's own JSON since then. */
    String loadedJson, editedJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_player, container, false);
        videoPane = view.findViewById(R.id.player_video_pane);
        playButton = view.findViewById(R.id.player_play);
        muteButton = view.findViewById(R.id.player_mute);
        controlsView = view.findViewById(R.id.player_editor);
        editText = view.findViewById(R.id.player_edit_url);
        titleView = view.findViewById(R.id.player_edit_title);
        saveButton = view.findViewById(R.id.player_save);
        emptyView = view.findViewById(R.id.player_empty);

        playerFragment = new YouTubePlayerFragment();
        playerFragment.contextRef = new WeakReference<>(requireContext());
        playerFragment.videoListener = this;
        getChildFragmentManager().beginTransaction().replace(R.id.player_video, playerFragment).commit();

        playButton.setOnClickListener(v -> playerFragment.playVideo());
        view.findViewById(R.id.player_stop).setOnClickListener(v -> new StopVideoTask(playerFragment).run());
        view.findViewById(R.id.player_forward).setOnClickListener(v -> new ForwardRunnable(playerFragment).run());
        view.findViewById(R.id.player_backward).setOnClickListener(v -> new BackwardRunnable(playerFragment).run());
        view.findViewById(R.id.player_reload).setOnClickListener(v -> playerFragment.refreshList());
        // ready holds the page's last "muted"
        muteButton.setOnClickListener(v -> (player.ready ? new UnmuteRunnable(playerFragment) : new MuteVideoTask(playerFragment)).run());

        adapter = new ArrayAdapter<PlaylistItem>(requireContext(), android.R.layout.simple_list_item_1, itemList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((android.widget.TextView) row).setText(getItem(position).title);
                return row;
            }
        };
        // A removal or a saved edit changes the list: the edited playlist goes to the room
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                String json = playlist == null ? null : playlist.toJson();
                if (json == null ? editedJson != null : !json.equals(editedJson)) {
                    editedJson = loadedJson = json;
                    AppController.instance.sendPlaylist(json);
                }
            }
        });
        ListView list = view.findViewById(R.id.player_items);
        list.setAdapter(adapter);
        list.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> showMenu(itemList.get(position)));

        TextWatcher changed = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                saveButton.setEnabled(true);
                saveButton.setAlpha(1f);
            }
        };
        editText.addTextChangedListener(changed);
        titleView.addTextChangedListener(changed);
        saveButton.setOnClickListener(v -> saveItem());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        player.view = this;
        player.item = this;
        player.listener = this;
        onPlayerUpdate();
        if (player.getCurrentItem() != null && (player.playlist.loop || player.playlist.live)) {
            loadCurrentVideo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player.view == this) {
            player.view = null;
            player.item = null;
            player.listener = null;
        }
    }

    /** Shows the player's current item in the page. */
    public void loadCurrentVideo() {
        videoPane.setVisibility(View.VISIBLE);
        playerFragment.loadVideo();
        syncEditor();
    }

    /** The player moved on to its next item. */
    public void showNextVideo() {
        loadCurrentVideo();
    }

    public void hideVideo() {
        videoPane.setVisibility(View.GONE);
        playerFragment.pauseVideo();
    }

    /** Back to the room's playlist as the player has it, with no edit open. */
    public void resetView() {
        controlsView.setVisibility(View.GONE);
        selectedItem = null;
        syncEditor();
    }

    @Override
    public void onPlayerUpdate() {
        if (getView() == null) {
            return;
        }
        playButton.setText(player.state == VideoPlayer.PlayerState.PLAYING ? R.string.player_pause : R.string.player_play);
        muteButton.setText(player.ready ? R.string.player_unmute : R.string.player_mute);
        syncEditor();
    }

    /** A long press on the video (-2): the current item's menu. */
    public void onItemSelected(long id, Object item) {
        if (id == -2L && playlist != null && player.playlist != null && player.playlist.index < playlist.items.size()) {
            showMenu(playlist.items.get(player.playlist.index));
        }
    }

    void showMenu(final PlaylistItem item) {
        new AlertDialog.Builder(requireContext())
                .setTitle(item.title)
                .setItems(item.getMenuItems(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The menu's actions are numbered from 1
                        item.onMenuItemSelected(requireContext(), which + 1);
                    }
                })
                .show();
    }

    /** Takes the editor's link and title into the chosen entry; a text that is no YouTube link stays to be mended. */
    void saveItem() {
        String url = editText.getText().toString().trim();
        String id = VideoPlayer.extractId(url);
        if (selectedItem == null || id.isEmpty()) {
            editText.setError(getString(R.string.player_invalid_url));
            return;
        }
        String prefix = VideoPlayer.toPrefix(url);
        selectedItem.url = prefix + id;
        selectedItem.isPlaylist = prefix.equals("#") || prefix.equals("$");
        selectedItem.title = titleView.getText().toString();
        controlsView.setVisibility(View.GONE);
        selectedItem = null;
        adapter.notifyDataSetChanged();
    }

    /** Loads the editor from the player's playlist when that changed since. */
    void syncEditor() {
        String json = player.playlistJson;
        if (json == null ? loadedJson == null : json.equals(loadedJson)) {
            return;
        }
        loadedJson = json;
        playlist = json == null || json.isEmpty() ? null : new Playlist(json);
        editedJson = playlist == null ? null : playlist.toJson();
        itemList.clear();
        if (playlist != null) {
            itemList.addAll(playlist.items);
        }
        emptyView.setVisibility(itemList.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }
}
