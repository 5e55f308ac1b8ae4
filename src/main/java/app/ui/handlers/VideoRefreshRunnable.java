/*
 * A Runnable that resets the video screen's position to 0, then gives each non-null page a fresh
 * copy of the controller's active channel list; a null or empty page list is skipped.
 */
package app.ui.handlers;

import java.util.ArrayList;
import java.util.List;

import app.model.CallInfo;

import tv.ip.my.activities.MyVideoActivity;

public class VideoRefreshRunnable implements Runnable {
  public final MyVideoActivity activity;
  public VideoRefreshRunnable(MyVideoActivity activity) {
    this.activity = activity;
  }
  @Override
  public void run() {
    activity.setPosition(0);
    if (activity.pages!= null && !activity.pages.isEmpty()) {
      for (Object pageObj : activity.pages) {
        if (pageObj != null) {
          MyVideoActivity.ChannelPage currentPage = (MyVideoActivity.ChannelPage) pageObj;
          // Each page gets its own new ArrayList, so no page holds the controller's list itself.
          List<CallInfo> onlineChannels = new ArrayList<>(activity.appController.activeChannels);
          currentPage.updateChannels(onlineChannels);
        }
      }
    }
  }
}
