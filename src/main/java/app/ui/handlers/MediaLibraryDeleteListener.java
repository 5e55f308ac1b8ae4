/*
 * A confirm handler that deletes a playlist item from the media library. CLS_SAVED items are
 * removed through the session's deleteSaved call, and the list changes only if that call succeeds.
 * All other items are removed locally at once: the file on disk, the stored ApiHelper entry for
 * its path, the matching session entry and the list row.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;
import java.util.Iterator;

import app.model.MediaItem;
import app.model.PlaylistItem;
import app.session.ApiError;
import app.core.ChannelSession;
import app.api.OperationListener;
import app.chat.client.db.ApiHelper;
import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaLibraryDeleteListener implements DialogInterface.OnClickListener {
  public final PlaylistItem item;
  public final MyMediaLibraryListActivity activity;
  public MediaLibraryDeleteListener(MyMediaLibraryListActivity activity, PlaylistItem item) {
    this.activity = activity;
    this.item = item;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // For CLS_SAVED items, nothing local changes until deleteSaved succeeds, so a failure leaves
    // the list as it was.
    if (item.playerType == PlaylistItem.PlaylistPlayerType.CLS_SAVED) {
      activity.session.deleteSaved(item.path, new OperationListener() {
        @Override
        public void onSuccess(Object object) {
          activity.mediaItems.remove(item);
          activity.adapter.notifyDataSetChanged();
        }
        @Override
        public void onError(ApiError error) {
          if (error.type.equalsIgnoreCase("player error")) {
            MyMediaLibraryListActivity.handlePlayerError(activity, item);
          } else {
            try {
              Toast toast = Toast.makeText(activity.getApplicationContext(), error.message, Toast.LENGTH_LONG);
              toast.show();
            } catch (Exception e) {
            }
          }
        }
      });
    } else {
      // File errors are swallowed, so a missing or undeletable file does not stop the entries
      // below from being cleared.
      try {
        File dFile = new File(item.path);
        if (dFile.exists()) {
          dFile.delete();
        }
      } catch (Exception e) {
      }
      ApiHelper.ChatSettings.deleteEntry(item.path);
      // Remove the session's entry that has the same path
      ChannelSession session = activity.session;
      MediaItem target = item;
      Iterator<PlaylistItem> iterator = session.items.iterator();
      while (iterator.hasNext()) {
        MediaItem entry = iterator.next();
        // The path match ignores case and stops at the first hit; with no hit, target stays the
        // list item itself.
        if (entry.path.equalsIgnoreCase(target.path)) {
          target = entry;
          break;
        }
      }
      // Removing the entry found in the session's own list, not the list item, clears the session
      // copy even when it is a separate object with the same path.
      if (session.items.contains(target)) {
        session.items.remove(target);
      }
      activity.mediaItems.remove(item);
      activity.adapter.notifyDataSetChanged();
    }
  }
}
