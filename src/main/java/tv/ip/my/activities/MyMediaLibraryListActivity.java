package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.api.OperationListener;
import app.controller.AppController;
import app.core.ChannelSession;
import app.model.MediaItem;
import app.model.PlaylistItem;
import app.session.ApiError;
import app.ui.handlers.MediaLibraryCancelListener;
import app.ui.handlers.MediaLibraryCloseListener;
import app.ui.handlers.MediaLibraryDeleteListener;
import app.ui.handlers.MediaLibraryDismissListener;
import app.ui.handlers.MediaRenameClickListener;
import app.ui.handlers.MediaStopClickListener;
import app.ui.handlers.ScrollToEndRunnable;
import tv.ip.aulaam.R;

/**
 * The media library: the user's media items, the local files and the recordings the server keeps
 * for the user (the newest at the end, where the list scrolls to). A tap on an entry offers to
 * rename it (entries on the server) or to delete it: a media item goes through "stop playback and
 * delete", a saved recording or a local file is deleted at once.
 * <p>
 * The session is for the channel given as EXTRA_CHANNEL_ID, else the channel the user is in.
 */
public class MyMediaLibraryListActivity extends AppCompatActivity {

    public static final String EXTRA_CHANNEL_ID = "channel_id";

    public ChannelSession session;
    public final List<PlaylistItem> mediaItems = new ArrayList<PlaylistItem>();
    public ArrayAdapter<PlaylistItem> adapter;
    public ListView listView;
    public View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_library);
        String channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        session = new ChannelSession(AppController.instance.apiClient,
                channelId != null ? channelId : AppController.instance.channelId);

        listView = findViewById(R.id.media_list);
        emptyView = findViewById(R.id.media_empty);
        adapter = nameAdapter(this, mediaItems);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showItemDialog(mediaItems.get(position));
            }
        });
        loadItems();
    }

    /** A list adapter that shows the entries' names. */
    static ArrayAdapter<PlaylistItem> nameAdapter(Context context, List<PlaylistItem> entries) {
        return new ArrayAdapter<PlaylistItem>(context, android.R.layout.simple_list_item_1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).name);
                return view;
            }
        };
    }

    /** Loads the library and scrolls to its end. */
    void loadItems() {
        session.loadItems(new OperationListener<List<PlaylistItem>>() {
            @Override
            public void onSuccess(List<PlaylistItem> result) {
                mediaItems.clear();
                mediaItems.addAll(result);
                adapter.notifyDataSetChanged();
                listView.post(new ScrollToEndRunnable(MyMediaLibraryListActivity.this));
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(MyMediaLibraryListActivity.this, error.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The entry's options: rename (entries on the server) and delete; Close leaves it. */
    void showItemDialog(final PlaylistItem item) {
        final boolean onServer = item.id != null;
        String[] options = onServer ? new String[]{getString(R.string.media_rename), getString(R.string.media_delete)}
                : new String[]{getString(R.string.media_delete)};
        new AlertDialog.Builder(this)
                .setTitle(item.name)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onServer && which == 0) {
                            showRenameDialog(item);
                        } else {
                            showDeleteDialog(item);
                        }
                    }
                })
                .setNegativeButton(R.string.media_close, new MediaLibraryCloseListener(this))
                .show();
    }

    void showRenameDialog(MediaItem item) {
        EditText nameInput = new EditText(this);
        nameInput.setText(item.name);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.media_rename)
                .setView(nameInput)
                .setPositiveButton(R.string.media_ok, new MediaRenameClickListener(this, item, nameInput))
                .setNegativeButton(R.string.cancel, new MediaLibraryCancelListener(this))
                .create();
        // The rename changes the entry's name at once: the list shows it when the dialog goes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    /** A media item is stopped in the player, then deleted; a saved recording or a local file is deleted. */
    void showDeleteDialog(PlaylistItem item) {
        boolean mediaItem = item.id != null && item.playerType != PlaylistItem.PlaylistPlayerType.CLS_SAVED;
        new AlertDialog.Builder(this)
                .setMessage(getString(mediaItem ? R.string.media_stop_delete_confirm : R.string.media_delete_confirm, item.name))
                .setPositiveButton(R.string.media_delete, mediaItem ? new MediaStopClickListener(this, item)
                        : new MediaLibraryDeleteListener(this, item))
                .setNegativeButton(R.string.cancel, new MediaLibraryDismissListener(this))
                .show();
    }

    /** The player holds the media, so it could not be deleted: offers to stop the playback and delete it. */
    public static void handlePlayerError(MyMediaLibraryListActivity a, MediaItem item) {
        new AlertDialog.Builder(a)
                .setTitle(R.string.media_player_error_title)
                .setMessage(a.getString(R.string.media_player_error_message, item.name))
                .setPositiveButton(R.string.media_delete, new MediaStopClickListener(a, item))
                .setNegativeButton(R.string.cancel, new MediaLibraryCancelListener(a))
                .show();
    }
}
