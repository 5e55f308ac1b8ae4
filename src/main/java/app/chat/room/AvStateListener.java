/*
 * Forwards the controller's call state and name change callbacks to the fragment it was built
 * with, redrawing its buttons and ignoring the callback arguments.
 */
package app.chat.room;

import app.controller.CallListener;

public class AvStateListener extends CallListener {
  public final AvSettingsFragment fragment;

  public AvStateListener(AvSettingsFragment avSettingsFragment) {
    this.fragment = avSettingsFragment;
  }

  @Override
  public void onStateChanged(boolean audio, boolean video) {
    this.fragment.updateButtons();
  }

  @Override
  public void onNameChanged(String name) {
    this.fragment.updateButtons();
  }
}
