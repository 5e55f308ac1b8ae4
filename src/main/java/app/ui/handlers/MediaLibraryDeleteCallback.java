/*
 * A result listener for a media delete request. It reaches the activity and the item through the
 * outer object of the DeleteAction it wraps. On success, the item leaves the activity's list and
 * the adapter refreshes. On error, a type of "player error", matched ignoring case, goes to the
 * activity's static handler, and any other error's message is shown in a long toast whose failures
 * are ignored.
 */
package app.ui.handlers;

import android.widget.Toast;

import app.session.ApiError;
import app.api.OperationListener;
import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaLibraryDeleteCallback implements OperationListener {
  public final MediaStopClickListener.DeleteAction listener;
  public MediaLibraryDeleteCallback(MediaStopClickListener.DeleteAction listener) {
    this.listener = listener;
  }
  @Override
  public void onSuccess(Object object) {
    listener.outer.activity.mediaItems.remove(listener.outer.mediaItem);
    listener.outer.activity.adapter.notifyDataSetChanged();
  }
  @Override
  public void onError(ApiError error) {
    if (error.type.equalsIgnoreCase("player error")) {
      MyMediaLibraryListActivity.handlePlayerError(listener.outer.activity, listener.outer.mediaItem);
    } else {
      try {
        Toast toast = Toast.makeText(listener.outer.activity.getApplicationContext(), error.message, Toast.LENGTH_LONG);
        toast.show();
      } catch (Exception e) {
      }
    }
  }
}
