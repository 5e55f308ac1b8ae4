/*
 * An interface listing what the video screen can ask of a player. It covers stream playback with
 * pause, resume, reset and stop; track, audio, position and quality choice; control, panel,
 * settings and dialog visibility; player callbacks and seek listeners; and queries for buffering,
 * live, connected and paused state, volume, brightness, title and stream id and URL. It holds no
 * code, so every behaviour and any required call order comes from whatever class implements it.
 */
package app.ui.handlers;

import app.controller.ApiCallback;
import app.model.ChatListView;
import app.model.FragmentHolder;
import media.MediaEngine;
import tv.ip.my.activities.MyVideoActivity;

public interface VideoPlayerController {
  void playStream(String url, boolean live);
  void pausePlayer();
  void resumePlayer();
  void resetPlayer();
  boolean isPlaying();
  void stopPlayback();
  void pausePlayback();
  void resumePlayback();
  void startPlayback();
  void addListener(MyVideoActivity.PlayerListener listener);
  void showProgress();
  void refreshList();
  void clearQueue();
  void hideAudioOptions();
  void setTrack(MediaEngine.MediaInfo track, boolean selected);
  void setAudioEnabled(boolean enabled);
  void setPosition(int position);
  boolean isBuffering();
  void requestFocus();
  void finishPlayer();
  void dismissDialog();
  void updateTimer();
  void setCallback(MyVideoActivity.PlayerCallback callback);
  void toggleControls();
  void hideControls();
  void showToast(String message);
  int getVolume();
  int getBrightness();
  void setFullscreen(boolean fullscreen);
  String getVideoTitle();
  void refreshPlayer();
  void hidePanel();
  void applyOption(MyVideoActivity.VideoSource quality, boolean autoPlay);
  void loadNext();
  boolean isConnected();
  boolean isLive();
  ApiCallback getPlaybackCallback();
  void showControls();
  void showSettings();
  void scheduleHide();
  MyVideoActivity.VideoSource getQuality();
  void setCurrentItem(FragmentHolder item);
  void setSession(ChatListView session);
  void setOnSeekListener(MyVideoActivity.SeekListener listener);
  void removeOnSeekListener(MyVideoActivity.SeekListener listener);
  String getStreamId();
  String getStreamUrl();
  void getUserNick();
  boolean isPaused();
  void showError(String title, String message);
  void hideKeyboard();
}
