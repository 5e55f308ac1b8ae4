/*
 * Holds one playlist entry whose url is a one-character prefix followed by a video or list id,
 * with position holding the playback time in seconds. getUrl turns a list entry back into its
 * prefixed "playlist?list=" form. The two menu actions reach the playlist editor through the media
 * player's item. Editing loads the entry into the editor's fields. Removing deletes it from the
 * playlist and from the list shown.
 */
package app.player;

import android.content.Context;
import android.view.View;

import app.chat.room.ChatPlayerFragment;
import app.controller.AppController;

public class PlaylistItem extends app.model.MediaItem {
    /**
     * Set by VideoPlayer.setCurrentVideoTime and zeroed by playNext when the player leaves this
     * item.
     */
    public int position;
    public boolean isPlaylist = false;

    public PlaylistItem(String title, String url, boolean isPlaylist) {
        this.title = title;
        this.url = url;
        this.thumbnail = "";
        this.isPlaylist = isPlaylist;
    }

    @Override
    public void onMenuItemSelected(Context context, int menuPosition) {
        // Only positions 1 and 2 act; any other position returns without effect.
        switch (menuPosition) {
            case 1:
                // Both actions run only when the player's item is set, and they cast it to
                // ChatPlayerFragment (the playlist editor).
                ItemListener listener = AppController.instance.mediaPlayer.item;
                if (listener != null) {
                    ChatPlayerFragment frag = (ChatPlayerFragment) listener;
                    frag.controlsView.setVisibility(View.VISIBLE);
                    frag.selectedItem = this;
                    if (this.url == null || this.url.isEmpty()) {
                        frag.editText.setText("");
                    } else {
                        frag.editText.setText(VideoPlayer.fromPrefix(this.url.substring(0, 1)).concat(getUrl().substring(1)));
                    }
                    frag.titleView.setText(frag.selectedItem.title);
                    frag.saveButton.setEnabled(false);
                    frag.saveButton.setAlpha(0.5f);
                    return;
                }
                return;
            case 2:
                ItemListener listener2 = AppController.instance.mediaPlayer.item;
                if (listener2 != null) {
                    ChatPlayerFragment frag2 = (ChatPlayerFragment) listener2;
                    // The item is removed from the playlist and from the displayed itemList; the
                    // empty view appears once the playlist has no items left.
                    frag2.playlist.items.remove(this);
                    frag2.emptyView.setVisibility(frag2.playlist.items.isEmpty() ? View.VISIBLE : View.GONE);
                    frag2.itemList.remove(this);
                    frag2.adapter.notifyDataSetChanged();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public String[] getMenuItems() {
        return new String[]{"Editar", "Remover"};
    }

    @Override
    public boolean isMenuEnabled() {
        return true;
    }

    // The stored url is a one-character prefix followed by the video or list id
    public String getId() {
        return (this.url == null || this.url.isEmpty()) ? "" : this.url.substring(1);
    }

    public String getUrl() {
        // A list item such as "$PL1" becomes "$playlist?list=PL1"; any other item returns its
        // stored url unchanged. A list item needs a non-null url here.
        return this.isPlaylist ? this.url.substring(0, 1).concat("playlist?list=").concat(getId()) : this.url;
    }
}
