/*
 * onCreate wires the chooser, the item list and the buttons, then reloadPlaylists fetches the
 * playlists from the server. Every change of what is shown goes through showPlaylist, which sets
 * the shared field playlist and refills mediaItems in place, the list behind adapter. The server
 * requests report to callbacks that are given this activity, and reloadPlaylists, reloadPlaylist
 * and showEmptyState are public for them to call. While playlist is null (before the first load,
 * or when the user has none) the buttons that act on a playlist do nothing.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.api.OperationListener;
import app.controller.AppController;
import app.core.ChannelSession;
import app.model.MediaPlaylist;
import app.model.PlaylistItem;
import app.session.ApiError;
import app.ui.handlers.PlaylistAddCallback;
import app.ui.handlers.PlaylistCallback;
import app.ui.handlers.PlaylistRenameCallback;
import app.ui.handlers.PlaylistDeleteCallback;
import app.ui.handlers.PlaylistOpCallback;
import app.ui.handlers.PlaylistRemoveCallback;
import tv.ip.aulaam.R;

/**
 * The user's playlists: the chooser shows one playlist at a time with its items. The user creates,
 * renames and deletes playlists, adds entries of the media library to the one shown, and renames
 * or removes its items. The library opens in MyMediaLibraryListActivity; an item picked to play
 * goes back to the video screen (EXTRA_MEDIA_PATH: its path), which plays it in the channel.
 */
public class MyPlaylistActivity extends AppCompatActivity {

    /**
     * The result extra; its value is the picked item's path.
     */
    public static final String EXTRA_MEDIA_PATH = "media_path";

    public ChannelSession session;
    /**
     * playlists and playlistNames are filled in the same order in reloadPlaylists, so a chooser
     * position is also an index into playlists.
     */
    public final List<MediaPlaylist> playlists = new ArrayList<MediaPlaylist>();
    /** The playlist shown (null when the user has none) and its items. */
    public MediaPlaylist playlist;
    /**
     * Refilled in place, never replaced, because adapter holds this very list.
     */
    public final List<PlaylistItem> mediaItems = new ArrayList<PlaylistItem>();
    public ArrayAdapter<PlaylistItem> adapter;
    public ArrayAdapter<String> playlistNames;
    public Spinner playlistSpinner;
    public ListView listView;
    public View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        // The channel is fixed to the user's current one when the screen opens.
        session = new ChannelSession(AppController.instance.apiClient, AppController.instance.channelId);

        playlistSpinner = findViewById(R.id.playlist_spinner);
        listView = findViewById(R.id.playlist_items);
        emptyView = findViewById(R.id.playlist_empty);
        playlistNames = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        playlistSpinner.setAdapter(playlistNames);
        playlistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // showPlaylist calls setSelection, which can report the selection back here; the
                // identity check skips refilling a playlist that is already shown.
                if (playlists.get(position) != playlist) {
                    showPlaylist(playlists.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The same name-showing adapter as the media library, so items appear by their name.
        adapter = MyMediaLibraryListActivity.nameAdapter(this, mediaItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showItemDialog(mediaItems.get(position));
            }
        });

        findViewById(R.id.playlist_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameDialog(null);
            }
        });
        findViewById(R.id.playlist_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playlist != null) {
                    showNameDialog(playlist);
                }
            }
        });
        findViewById(R.id.playlist_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playlist != null) {
                    showDeleteDialog(playlist);
                }
            }
        });
        findViewById(R.id.playlist_add_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playlist != null) {
                    showAddDialog(playlist);
                }
            }
        });
        findViewById(R.id.playlist_library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this session's channel, so the library works on the same channel as the
                // playlists.
                startActivity(new Intent(MyPlaylistActivity.this, MyMediaLibraryListActivity.class)
                        .putExtra(MyMediaLibraryListActivity.EXTRA_CHANNEL_ID, session.channelId));
            }
        });
        // Until this answers, playlist stays null and the buttons that need it do nothing.
        reloadPlaylists();
    }

    /**
     * Loads the playlists again and shows the one shown before, or else the last one (the newest).
     */
    public void reloadPlaylists() {
        session.playlists(new OperationListener<List<MediaPlaylist>>() {
            @Override
            public void onSuccess(List<MediaPlaylist> result) {
                // The id is kept before clearing, because the result holds new objects; the match
                // below is by id, not by identity.
                String shownId = playlist != null ? playlist.id : null;
                playlists.clear();
                playlists.addAll(result);
                playlistNames.clear();
                // The last playlist is the default. With ids a, b, c and b shown before, b is
                // shown again; if b is gone (deleted), c is shown; with no playlists, null.
                MediaPlaylist shown = playlists.isEmpty() ? null : playlists.get(playlists.size() - 1);
                for (MediaPlaylist p : playlists) {
                    playlistNames.add(p.name);
                    if (p.id.equals(shownId)) {
                        shown = p;
                    }
                }
                // With null, showPlaylist clears the items and shows the empty view, leaving the
                // chooser as it is.
                showPlaylist(shown);
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(MyPlaylistActivity.this, error.message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Loads the playlist shown again, with its items. */
    public void reloadPlaylist() {
        if (playlist == null) {
            return;
        }
        session.playlist(playlist.id, new OperationListener<MediaPlaylist>() {
            @Override
            public void onSuccess(MediaPlaylist result) {
                // Only a playlist still found in playlists is replaced and shown; otherwise the
                // answer is dropped.
                int position = playlists.indexOf(playlist);
                if (position >= 0) {
                    playlists.set(position, result);
                    showPlaylist(result);
                }
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(MyPlaylistActivity.this, error.message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Shows this playlist (null: none) in the chooser and its items in the list. */
    void showPlaylist(MediaPlaylist shown) {
        // Set before anything else, so the chooser listener sees this playlist as the shown one
        // when setSelection reports back.
        playlist = shown;
        mediaItems.clear();
        if (shown != null) {
            mediaItems.addAll(shown.getMediaList());
            // shown comes from playlists here, so its index is a valid chooser position.
            playlistSpinner.setSelection(playlists.indexOf(shown));
        }
        adapter.notifyDataSetChanged();
        // The empty view is switched by hand; the list has no setEmptyView.
        if (mediaItems.isEmpty()) {
            showEmptyState();
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
    }

    /** Asks for a name: a new playlist (renamed null), or the new name of renamed. */
    void showNameDialog(final MediaPlaylist renamed) {
        // One input serves both cases; for a rename it starts with the current name.
        final EditText nameInput = new EditText(this);
        nameInput.setHint(R.string.playlist_name);
        if (renamed != null) {
            nameInput.setText(renamed.name);
        }
        new AlertDialog.Builder(this)
                .setTitle(renamed == null ? R.string.playlist_new : R.string.media_rename)
                .setView(nameInput)
                .setPositiveButton(R.string.media_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameInput.getText().toString();
                        // A null renamed means a new playlist.
                        if (renamed == null) {
                            session.createPlaylist(name, new PlaylistAddCallback(MyPlaylistActivity.this));
                        } else {
                            // The rename goes by id, so it reaches the playlist even if the one
                            // shown has changed since the dialog opened.
                            session.renamePlaylist(renamed.id, name, new PlaylistOpCallback(MyPlaylistActivity.this));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    void showDeleteDialog(final MediaPlaylist deleted) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.playlist_delete_confirm, deleted.name))
                .setPositiveButton(R.string.media_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deleted by id; the callback gets this activity.
                        session.deletePlaylist(deleted.id, new PlaylistDeleteCallback(MyPlaylistActivity.this));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Offers the entries of the media library on the server (local files cannot go in a playlist). */
    void showAddDialog(final MediaPlaylist target) {
        session.loadItems(new OperationListener<List<PlaylistItem>>() {
            @Override
            public void onSuccess(List<PlaylistItem> result) {
                // choices and names are filled together, so the tapped index which picks the
                // matching item. Entries with a null id are local files and are left out; with
                // none left, the dialog shows only Cancel.
                final List<PlaylistItem> choices = new ArrayList<PlaylistItem>();
                List<String> names = new ArrayList<String>();
                for (PlaylistItem item : result) {
                    if (item.id != null) {
                        choices.add(item);
                        names.add(item.name);
                    }
                }
                new AlertDialog.Builder(MyPlaylistActivity.this)
                        .setTitle(R.string.playlist_add_item)
                        .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Adds to target, the playlist shown when the dialog opened, not
                                // whichever is shown at the tap.
                                session.addToPlaylist(target.id, choices.get(which).id, new PlaylistCallback(MyPlaylistActivity.this));
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(MyPlaylistActivity.this, error.message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** An item's options: play it in the channel, rename it (its name in the library) or remove it from the playlist. */
    void showItemDialog(final PlaylistItem item) {
        new AlertDialog.Builder(this)
                .setTitle(item.name)
                .setItems(new String[]{getString(R.string.media_play), getString(R.string.media_rename), getString(R.string.playlist_remove_item)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // Hands the item's path back with RESULT_OK and closes this
                                    // screen.
                                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_MEDIA_PATH, item.path));
                                    finish();
                                } else if (which == 1) {
                                    showRenameItemDialog(item);
                                } else {
                                    // Uses the playlist field as it is at the tap; the callback
                                    // also gets the item.
                                    session.removeFromPlaylist(playlist.id, item.id, new PlaylistRemoveCallback(MyPlaylistActivity.this, item));
                                }
                            }
                        })
                .setNegativeButton(R.string.media_close, null)
                .show();
    }

    /** The new name shows at once; a failure only shows its message. */
    void showRenameItemDialog(final PlaylistItem item) {
        final EditText nameInput = new EditText(this);
        nameInput.setText(item.name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.media_rename)
                .setView(nameInput)
                .setPositiveButton(R.string.media_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // item is the same object held in mediaItems, so changing its name and
                        // notifying the adapter redraws the row before the server answers.
                        item.name = nameInput.getText().toString();
                        adapter.notifyDataSetChanged();
                        // Only the name is sent; the third argument is null.
                        session.updateMedia(item.id, item.name, null, new PlaylistRenameCallback(MyPlaylistActivity.this));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
