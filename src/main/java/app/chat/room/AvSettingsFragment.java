/*
 * Shows a panel of toggles for the current call: speaker and video receive, microphone and camera
 * send, screen share, picture-in-picture and nick label. The state lives outside the fragment, in
 * the shared AppController singleton and in the host activity, which is cast to
 * VideoPlayerController. Click handlers change that state, and updateButtons redraws the icons
 * from it. Redraws come from onCreateView once, from the AvStateListener registered in onCreate
 * when the controller reports a change, from some click handlers, and from a Handler loop every
 * second while resumed. onCreate must run before onCreateView, since the views and listeners rely
 * on the controller, handler and task it sets.
 */
package app.chat.room;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import app.controller.AppConfig;
import app.controller.AppController;
import app.controller.CallListener;
import app.controller.FocusSettings;
import app.ui.handlers.VideoPlayerController;

import java.util.Objects;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MyVideoActivity.VideoSource;

public class AvSettingsFragment extends Fragment {
    /**
     * The shared AppController singleton, taken in onCreate. Click handlers write its flags
     * directly (audioRxOff, videoRxOff, cameraStopped, focusSettings.pipEnabled,
     * config.nickLabelEnabled), so other code holding the controller sees those changes.
     */
    public AppController callController;
    /**
     * Kept in a field so that onDestroy removes the same instance that onCreate registered.
     */
    public CallListener callListener;
    /**
     * Created in onCreate with no Looper argument, so it posts to the thread that ran onCreate,
     * the main thread, where view updates are allowed.
     */
    public Handler handler;
    /**
     * Periodic redraw task. It must be posted through handler so that removeCallbacks in onPause
     * and onDestroy can find it.
     */
    public Runnable refreshTask;
    /**
     * The toggle buttons are all null until onCreateView assigns them, and updateButtons
     * dereferences them.
     */
    public Button audioRxButton;
    public Button audioTxButton;
    public Button videoRxButton;
    public Button videoTxButton;
    public Button screenShareButton;
    public Button pipButton;
    public Button nickLabelButton;
    /**
     * Container that updateButtons shows only while callController.isInCall() returns true.
     */
    public View txView;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // AppController.instance must already be set, or the addCallback call below throws
        // NullPointerException.
        this.callController = AppController.instance;
        this.callListener = new AvStateListener(this);
        // Registered here and removed only in onDestroy. Keep the two together, since the listener holds
        // this fragment and calls updateButtons, which needs the views assigned in onCreateView.
        this.callController.addCallback(this.callListener);
        this.handler = new Handler();
        // Reposts itself every 1000 ms only while isResumed() returns true. onResume schedules the first run,
        // and onPause and onDestroy cancel it.
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                AvSettingsFragment.this.updateButtons();
                // Checked after the redraw, so once the fragment is no longer resumed the chain
                // ends without reposting, even if a run slipped past removeCallbacks.
                if (AvSettingsFragment.this.isResumed()) {
                    AvSettingsFragment.this.handler.postDelayed(AvSettingsFragment.this.refreshTask, 1000);
                }
            }
        };
    }

    /**
     * Requires the view fields assigned in onCreateView. Each rx, pip, nick or mic icon follows one
     * controller flag, and the tx icons follow the VideoSource read from requireActivity().
     */
    public final void updateButtons() {
        // Holds the drawable resource id for whichever button is drawn next, and is reassigned
        // before each setCompoundDrawables call.
        int icon;
        Log.d("AVSettingsFragment", "setupButtons()");
        // Out of a call the container is GONE and takes no layout space, but the buttons still get
        // their icons below.
        if (this.callController.isInCall()) {
            this.txView.setVisibility(View.VISIBLE);
        } else {
            this.txView.setVisibility(View.GONE);
        }
        // Reads the same audioActive flag that the audioRx click handler tests, so the icon
        // matches what a tap would switch off.
        if (this.callController.audioActive) {
            icon = R.drawable.ic_speaker_on_36dp;
        } else {
            icon = R.drawable.ic_speaker_off_36dp;
        }
        // The drawable goes in the top slot, above the button text. Every button here uses that
        // same slot.
        this.audioRxButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(icon), null, null);
        if (this.callController.videoActive) {
            icon = R.drawable.ic_rx_enabled;
        } else {
            icon = R.drawable.ic_rx_disabled;
        }
        this.videoRxButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(icon), null, null);
        // Visibility depends on focusSettings having focus users, but the icon below is updated either way.
        if (this.callController.focusSettings.focusUsers.isEmpty()) {
            this.pipButton.setVisibility(View.GONE);
        } else {
            this.pipButton.setVisibility(View.VISIBLE);
        }
        if (this.callController.focusSettings.pipEnabled) {
            icon = R.drawable.ic_picture_in_picture_36;
        } else {
            icon = R.drawable.ic_picture_in_picture_off_36;
        }
        this.pipButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(icon), null, null);
        // Hidden on every redraw, whatever nickLabelEnabled holds. Only the icon below tracks the
        // flag.
        this.nickLabelButton.setVisibility(View.GONE);
        if (this.callController.config.nickLabelEnabled) {
            icon = R.drawable.ic_video_nick_label_36dp;
        } else {
            icon = R.drawable.ic_video_nick_label_off_36dp;
        }
        this.nickLabelButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(icon), null, null);
        // While micMuted is set the mic-off icon is shown, and the audioTx click handler reads
        // the flag the same way.
        if (this.callController.micMuted) {
            icon = R.drawable.ic_mic_off_36dp;
        } else {
            icon = R.drawable.ic_mic_on_36dp;
        }
        this.audioTxButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(icon), null, null);
        VideoSource quality = VideoSource.NONE;
        // If requireActivity() cannot supply a source, quality stays NONE and the error is ignored.
        try {
            quality = ((VideoPlayerController) requireActivity()).getQuality();
        } catch (Exception e) {
        }
        // Stays false if isLive throws, so case 1 then shows the camera-off icon.
        boolean hasVideo = false;
        // Branches are chosen by the ordinal of the current video source
        switch (quality.ordinal()) {
            // Ordinal 0 draws both send icons in their off state, with no query to the player.
            case 0:
                this.videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(R.drawable.ic_video_off_36dp), null, null);
                this.screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(R.drawable.ic_stop_screen_share_off_36dp), null, null);
                return;
            // Ordinal 1 makes the camera icon follow isLive(), and screen share shows its off
            // icon.
            case 1:
                try {
                    hasVideo = ((VideoPlayerController) requireActivity()).isLive();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (hasVideo) {
                    this.videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(R.drawable.ic_video_on_36dp), null, null);
                } else {
                    this.videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(R.drawable.ic_video_off_36dp), null, null);
                }
                this.screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(R.drawable.ic_stop_screen_share_off_36dp), null, null);
                return;
            // Ordinal 2 draws the camera icon off. Screen share shows the off icon when
            // isConnected() is true and the on icon otherwise.
            case 2:
                this.videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(R.drawable.ic_video_off_36dp), null, null);
                if (((VideoPlayerController) requireActivity()).isConnected()) {
                    this.screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(R.drawable.ic_stop_screen_share_off_36dp), null, null);
                    return;
                } else {
                    this.screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(R.drawable.ic_screen_share_on_36dp), null, null);
                    return;
                }
            // Ordinal 3 draws camera and screen share both on.
            case 3:
                this.videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(R.drawable.ic_video_on_36dp), null, null);
                this.screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, requireActivity().getDrawable(R.drawable.ic_screen_share_on_36dp), null, null);
                return;
            // Any other ordinal leaves both send icons as they were.
            default:
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Inflated without attaching to container, because the fragment manager attaches the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_audio_video_settings, container, false);
        this.audioRxButton = (Button) view.findViewById(R.id.btn_toggle_audio_rx);
        this.audioTxButton = (Button) view.findViewById(R.id.btn_toggle_audio_tx);
        this.videoRxButton = (Button) view.findViewById(R.id.btn_toggle_video_rx);
        this.pipButton = (Button) view.findViewById(R.id.btn_toggle_video_pip);
        this.nickLabelButton = (Button) view.findViewById(R.id.btn_toggle_nick_label);
        this.videoTxButton = (Button) view.findViewById(R.id.btn_toggle_video_tx);
        this.screenShareButton = (Button) view.findViewById(R.id.btn_toggle_screen_share);
        // The close button and frame are held only in locals, since each needs nothing but its
        // click handler, set near the end.
        ImageButton close = (ImageButton) view.findViewById(R.id.btn_close);
        View frame = view.findViewById(R.id.frame_view);
        this.txView = view.findViewById(R.id.tx_view);
        // Acts on the current audioActive value and records the choice in audioRxOff. The icon is
        // not set here; it changes on the next updateButtons, from the listener or the one-second
        // loop. Example: with audio active, a tap sets audioRxOff to true and calls
        // requestAudioRx(false).
        this.audioRxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AvSettingsFragment.this.callController.audioActive) {
                    AvSettingsFragment.this.callController.audioRxOff = true;
                    AvSettingsFragment.this.callController.requestAudioRx(false);
                    return;
                }
                AvSettingsFragment.this.callController.audioRxOff = false;
                AvSettingsFragment.this.callController.requestAudioRx(true);
            }
        });
        // Same pattern as audio receive, using videoActive, videoRxOff and setVideoRx. The icon
        // again waits for the next redraw.
        this.videoRxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AvSettingsFragment.this.callController.videoActive) {
                    AvSettingsFragment.this.callController.videoRxOff = true;
                    AvSettingsFragment.this.callController.setVideoRx(false);
                    return;
                }
                AvSettingsFragment.this.callController.videoRxOff = false;
                AvSettingsFragment.this.callController.setVideoRx(true);
            }
        });
        // Flips focusSettings.pipEnabled, redraws only the pip icon at once, then asks the host to
        // toggleControls. The host activity must implement VideoPlayerController, or the cast
        // throws ClassCastException.
        this.pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FocusSettings focusSettings = AvSettingsFragment.this.callController.focusSettings;
                Button button;
                Context context;
                int i;
                if (focusSettings.pipEnabled) {
                    focusSettings.pipEnabled = false;
                    button = AvSettingsFragment.this.pipButton;
                    context = AvSettingsFragment.this.requireActivity();
                    i = R.drawable.ic_picture_in_picture_off_36;
                } else {
                    focusSettings.pipEnabled = true;
                    button = AvSettingsFragment.this.pipButton;
                    context = AvSettingsFragment.this.requireActivity();
                    i = R.drawable.ic_picture_in_picture_36;
                }
                button.setCompoundDrawablesWithIntrinsicBounds(null, context.getDrawable(i), null, null);
                ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).toggleControls();
            }
        });
        // Same flip-and-redraw pattern for config.nickLabelEnabled, also followed by
        // toggleControls.
        this.nickLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig config = AvSettingsFragment.this.callController.config;
                Button button;
                Context context;
                int i;
                if (config.nickLabelEnabled) {
                    config.nickLabelEnabled = false;
                    button = AvSettingsFragment.this.nickLabelButton;
                    context = AvSettingsFragment.this.requireActivity();
                    i = R.drawable.ic_video_nick_label_off_36dp;
                } else {
                    config.nickLabelEnabled = true;
                    button = AvSettingsFragment.this.nickLabelButton;
                    context = AvSettingsFragment.this.requireActivity();
                    i = R.drawable.ic_video_nick_label_36dp;
                }
                button.setCompoundDrawablesWithIntrinsicBounds(null, context.getDrawable(i), null, null);
                ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).toggleControls();
            }
        });
        // The mute state only changes while in a call. refreshList is tried regardless, and any
        // failure there, including requireActivity() not being a VideoPlayerController, is ignored.
        this.audioTxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside a call, a tap leaves micMuted and the icon unchanged and only tries
                // refreshList below.
                if (AvSettingsFragment.this.callController.isInCall()) {
                    Button button;
                    Context context;
                    int i;
                    AppController controller = AvSettingsFragment.this.callController;
                    // micMuted set means muted here, so this unmutes and shows the mic-on icon.
                    if (controller.micMuted) {
                        controller.unmuteAudio();
                        button = AvSettingsFragment.this.audioTxButton;
                        context = AvSettingsFragment.this.requireActivity();
                        i = R.drawable.ic_mic_on_36dp;
                    } else {
                        controller.muteAudio();
                        button = AvSettingsFragment.this.audioTxButton;
                        context = AvSettingsFragment.this.requireActivity();
                        i = R.drawable.ic_mic_off_36dp;
                    }
                    // Set immediately, so the icon flips without waiting for the next one-second
                    // redraw.
                    button.setCompoundDrawablesWithIntrinsicBounds(null, context.getDrawable(i), null, null);
                }
                try {
                    if (AvSettingsFragment.this.requireActivity() != null) {
                        ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).refreshList();
                    }
                } catch (Exception e) {
                }
            }
        });
        this.videoTxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing outside a call or while callMode is true.
                if (AvSettingsFragment.this.callController.isInCall() && !AvSettingsFragment.this.callController.callMode) {
                    boolean isLive;
                    VideoSource playerLocation = VideoSource.NONE;
                    // A failed read leaves NONE, which matches none of the branches below, so the
                    // tap then does nothing.
                    try {
                        playerLocation = ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).getQuality();
                    } catch (Exception e) {
                    }
                    // From CAMERA a live player is finished and cameraStopped set. Otherwise
                    // playback is paused, cameraStopped cleared and the on icon shown. An isLive
                    // failure takes that second branch.
                    if (playerLocation == VideoSource.CAMERA) {
                        try {
                            isLive = ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).isLive();
                        } catch (Exception e) {
                            e.printStackTrace();
                            isLive = false;
                        }
                        try {
                            Button button;
                            Context context;
                            int i;
                            if (isLive) {
                                AvSettingsFragment.this.callController.cameraStopped = true;
                                ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).finishPlayer();
                                button = AvSettingsFragment.this.videoTxButton;
                                context = AvSettingsFragment.this.requireActivity();
                                i = R.drawable.ic_video_off_36dp;
                            } else {
                                AvSettingsFragment.this.callController.cameraStopped = false;
                                ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).pausePlayback();
                                button = AvSettingsFragment.this.videoTxButton;
                                context = AvSettingsFragment.this.requireActivity();
                                i = R.drawable.ic_video_on_36dp;
                            }
                            // An exception from finishPlayer or pausePlayback skips this line,
                            // leaving the old icon until the next redraw.
                            button.setCompoundDrawablesWithIntrinsicBounds(null, context.getDrawable(i), null, null);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    } else if (playerLocation == VideoSource.SCREEN) {
                        // From SCREEN, asks the host for CAMERA with true, then redraws from the
                        // new source. Failures are swallowed and the icons stay as they were.
                        try {
                            ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).applyOption(VideoSource.CAMERA, true);
                            AvSettingsFragment.this.updateButtons();
                        } catch (Exception e3) {
                        }
                    } else if (playerLocation == VideoSource.SCREEN_CAMERA) {
                        // From SCREEN_CAMERA, the same request passes false instead of true.
                        try {
                            ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).applyOption(VideoSource.CAMERA, false);
                            AvSettingsFragment.this.updateButtons();
                        } catch (Exception e4) {
                        }
                    }
                }
            }
        });
        // Throws NullPointerException at once if the controller has no config, which both
        // updateButtons and the nick label handler read.
        Objects.requireNonNull(this.callController.config);
        // Hidden when the view is created. updateButtons changes only its icon, not its
        // visibility.
        this.screenShareButton.setVisibility(View.GONE);
        this.screenShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Target source for every applyOption call in this handler.
                VideoSource requestedOption = VideoSource.SCREEN;
                // Same guard as the camera handler: in a call and callMode false.
                if (AvSettingsFragment.this.callController.isInCall() && !AvSettingsFragment.this.callController.callMode) {
                    VideoSource playerLocation = VideoSource.NONE;
                    try {
                        playerLocation = ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).getQuality();
                    } catch (Exception e) {
                    }
                    // From CAMERA, requests SCREEN with true, then reaches the redraw at the end.
                    if (playerLocation == VideoSource.CAMERA) {
                        ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).applyOption(requestedOption, true);
                    } else if (playerLocation == requestedOption) {
                        // Already on SCREEN, the flag passed equals isConnected(). Example:
                        // connected gives applyOption(SCREEN, true), and disconnected gives
                        // applyOption(SCREEN, false).
                        if (((VideoPlayerController) AvSettingsFragment.this.requireActivity()).isConnected()) {
                            ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).applyOption(requestedOption, true);
                        } else {
                            ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).applyOption(requestedOption, false);
                        }
                    } else {
                        // From SCREEN_CAMERA, requests SCREEN with false and draws the stop icon
                        // directly, returning without a full redraw. NONE returns with no change.
                        if (playerLocation == VideoSource.SCREEN_CAMERA) {
                            ((VideoPlayerController) AvSettingsFragment.this.requireActivity()).applyOption(requestedOption, false);
                            AvSettingsFragment.this.screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, AvSettingsFragment.this.requireActivity().getDrawable(R.drawable.ic_stop_screen_share_off_36dp), null, null);
                        }
                        return;
                    }
                    // Reached only from the CAMERA and SCREEN branches.
                    AvSettingsFragment.this.updateButtons();
                }
            }
        });
        // The close button and a tap on the frame both pop the activity's fragment back stack.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvSettingsFragment.this.requireActivity().getSupportFragmentManager().popBackStack();
            }
        });
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvSettingsFragment.this.requireActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Draws the icons from current state before the view is shown. It must follow every
        // findViewById above, since updateButtons reads those fields.
        updateButtons();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the refresh loop and unregisters the listener added in onCreate.
        this.handler.removeCallbacks(this.refreshTask);
        // Passed the same listener object that onCreate gave to addCallback.
        this.callController.removeListener(this.callListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the one-second refresh, which onResume restarts.
        this.handler.removeCallbacks(this.refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first refresh comes after 1000 ms, and the icons drawn in onCreateView stand until then.
        this.handler.postDelayed(this.refreshTask, 1000);
    }
}
