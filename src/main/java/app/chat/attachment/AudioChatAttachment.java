/*
 * Renders an audio message as a chat list row, switching between download controls and playback
 * controls, and turns the message into a JSON payload. getView reuses a recycled row only when its
 * tagged holder has every view this message direction needs; otherwise inflateView builds a new
 * layout and replaces the shared viewHolder field. getView then binds the thumbnail, duration,
 * buttons and bubble tint, and finishes with the base class's bindCommon. Download and play clicks
 * first ask for a storage permission, and the two listeners at the end act once it is granted.
 * Playback itself goes through the PlaybackManager that the controller supplies to the
 * constructor.
 */
package app.chat.attachment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatController;
import app.chat.ChatMessage;
import app.controller.AppController;
import app.media.AudioPlayer;
import app.util.FormatUtils;
import tv.ip.aulaam.R;
import tv.ip.my.model.chatAttachments.ChatBubbleView;
import tv.ip.permission.PermissionListener;

public class AudioChatAttachment extends ChatAttachment {

    /**
     * Taken from the controller in the constructor; it stays null when no controller is given.
     */
    public AudioPlayer.PlaybackManager playbackManager;
    /**
     * Holder of the row whose play button was clicked last. The permission callback gets no view
     * arguments, so playPermissionListener reads the row from here.
     */
    public ChatMessage.ViewHolder pendingHolder;

    @SuppressLint("DefaultLocale")
    @Override
    public String describe() {
        // The trailing " 1" appears only for downloaded audio. For example, name "a.m4a" with
        // duration 42 gives "audio= a.m4a 42 1" when downloaded and "audio= a.m4a 42" when not.
        return String.format("audio= %s %d%s", message.name, message.duration, (message.downloaded ? " 1" : ""));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The "text" entry carries the describe() string. The addressing keys depend on the
        // message kind.
        JSONObject object = new JSONObject();
        object.put("type", "text");
        object.put("sent", AppController.instance.getCurrentTime());
        object.put("file_id", message.fileId);
        object.put("text", describe());
        // Group messages are addressed through target_group and also set no_confirm. Direct
        // messages use target instead.
        if (message.isGroup) {
            object.put("target_group", message.target);
            object.put("no_confirm", true);
        } else {
            object.put("target", message.target);
        }
        object.put("read_once", true);
        return object;
    }

    // Advances the playback state: 0 = stopped, 1 = ready or paused, 2 = playing
    public final void handleMediaState(ChatMessage.ViewHolder holder) {
        // playState is written before each manager call, so the manager gets the message already
        // in its new state. State 0 only stops and keeps its value. Any other value does nothing.
        switch (message.playState) {
            case 0:
                Log.d("LOGAUDIOPLAYER2","MEDIA_STOP");
                playbackManager.stop(message, holder);
                break;
            case 1:
                Log.d("LOGAUDIOPLAYER2","MEDIA_PLAY");
                message.playState = 2;
                playbackManager.play(message, holder);
                break;
            case 2:
                Log.d("LOGAUDIOPLAYER2","MEDIA_PAUSE");
                message.playState = 1;
                playbackManager.pause(message, holder);
                break;
            default:
                break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // With no recycled row, or a row without a tag, a fresh layout is inflated.
        if (convertView == null || convertView.getTag() == null) {

            convertView = inflateView();

            if (AppController.debugLogging) {
                Log.d("CHATREFACTORLOG","AudioChatAttachment: createView()");
            }

        } else {
            // Recycled rows must carry the ChatMessage.ViewHolder tag that inflateView sets.
            viewHolder = (ChatMessage.ViewHolder)convertView.getTag();

            if (AppController.debugLogging) {
                Log.d("CHATREFACTORLOG","AudioChatAttachment: getTag()");
            }

            // The recycled view is reused only when every view of its holder is present
            if (viewHolder == null) {
                convertView = inflateView();
            }
            else if (message.isSent() && (
                viewHolder.statusText == null ||
                viewHolder.sendingIcon == null ||
                viewHolder.serverReceivedIcon == null ||
                viewHolder.clientReceivedIcon == null ||
                viewHolder.readIcon == null ||
                viewHolder.failedIcon == null ||
                viewHolder.uploadProgress == null))
            {
                // A holder inflated for a received row has statusText and the other status icons
                // null. A sent message therefore lands here and gets a sent layout.
                convertView = inflateView();
            }
            else if (!message.isSent() && (
                viewHolder.nameText == null ||
                viewHolder.downloadView == null ||
                viewHolder.downloadButton == null ||
                viewHolder.uploadProgress == null))
            {
                // The mirror case applies here: a holder from a sent layout has nameText and the
                // download views null, so a received message re-inflates.
                convertView = inflateView();
            }
            else if (!message.isSent() && viewHolder.balloonParent == null) {

                convertView = inflateView();
            }
            else if (viewHolder.balloon == null ||
                viewHolder.dateText == null ||
                viewHolder.dateHeader == null ||
                viewHolder.playButton == null ||
                viewHolder.progressBar == null ||
                viewHolder.avatar == null ||
                viewHolder.durationText == null ||
                viewHolder.avatarView == null ||
                viewHolder.iconView == null ||
                viewHolder.fileSizeText == null ||
                viewHolder.messageText == null ||
                viewHolder.selectionView == null ||
                viewHolder.llabView == null)
            {
                // These views are looked up for both directions, so any that are missing make the
                // holder unusable.
                convertView = inflateView();
            }
        }
        // From here on, viewHolder is the holder of convertView whichever branch ran. A downloaded
        // or streamed file shows its image, loaded from the file URL for remoteId. Otherwise a
        // generic icon is shown with the file size.
        if (message.downloaded || "stream".equalsIgnoreCase(message.transferMode)) {
            viewHolder.avatar.setVisibility(View.VISIBLE);
            viewHolder.avatar.setImageURI(Uri.parse(AppController.instance.config.getFileUrl(message.remoteId)));
            viewHolder.avatarView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setVisibility(View.GONE);
        } else {
            viewHolder.avatar.setVisibility(View.GONE);
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.fileSizeText.setText(FormatUtils.formatSize(message.size));
        }
        // The label shows whole minutes and the leftover seconds. For example, 125 s gives 2
        // minutes and 125 − 120 = 5 seconds, so "02:05". At 100 minutes or more the minutes take
        // more than two digits, e.g. 6000 s gives "100:00".
        viewHolder.durationText.setText(String.format("%02d:%02d",
            TimeUnit.SECONDS.toMinutes(message.duration),
            TimeUnit.SECONDS.toSeconds(message.duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(message.duration))));
        // Received audio that is neither downloaded nor a stream with a source is not playable yet, so
        // the download controls are shown.
        if (!message.isSent() && !message.downloaded && !("stream".equalsIgnoreCase(message.transferMode) && message.streamSource != null)) {
            // When a player exists, this row's seek bar, play button and duration label are handed
            // to it.
            if (playbackManager.getPlayer() != null) {
                AudioPlayer player = playbackManager.getPlayer();
                player.bind(message, viewHolder.progressBar, viewHolder.playButton, viewHolder.durationText);
            }
            // This clears any play listener left on the recycled row by an earlier binding.
            viewHolder.playButton.setOnClickListener(null);
            viewHolder.downloadView.setVisibility(View.VISIBLE);
            viewHolder.playButton.setVisibility(View.GONE);
            viewHolder.uploadProgress.setVisibility(View.GONE);
            viewHolder.downloadButton.setVisibility(View.VISIBLE);
            // The seek bar is switched off because nothing can play until the download finishes.
            viewHolder.progressBar.setEnabled(false);
            viewHolder.progressBar.setActivated(false);
            // While a download of this chat runs, the progress indicator replaces the
            // download button and no click handler is attached.
            if (AppController.instance.containsChatId(message.chatId)) {
                viewHolder.downloadButton.setVisibility(View.GONE);
                viewHolder.uploadProgress.setVisibility(View.VISIBLE);
            } else {
                // The download only starts through downloadPermissionListener, after write-storage
                // permission is granted.
                viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPermissions(downloadPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                });
            }
        } else {
            // Status 2 means a sent message is still sending. The upload progress replaces the
            // play button. The download views exist only in received layouts, which is why they
            // are null-checked.
            if (message.isSent() && message.status == 2) {
                if (viewHolder.downloadView != null) {
                    viewHolder.downloadView.setVisibility(View.GONE);
                }
                if (viewHolder.uploadProgress != null) {
                    viewHolder.uploadProgress.setVisibility(View.VISIBLE);
                }
                viewHolder.playButton.setVisibility(View.GONE);
                viewHolder.progressBar.setEnabled(false);
                viewHolder.progressBar.setActivated(false);
            } else {
                // Sent audio that is no longer uploading, and received audio that is playable,
                // both get active playback controls.
                if (viewHolder.downloadView != null) {
                    viewHolder.downloadView.setVisibility(View.GONE);
                }
                if (viewHolder.uploadProgress != null) {
                    viewHolder.uploadProgress.setVisibility(View.GONE);
                }
                if (viewHolder.downloadButton != null) {
                    viewHolder.downloadButton.setVisibility(View.GONE);
                }
                viewHolder.playButton.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setEnabled(true);
                viewHolder.progressBar.setActivated(true);
                // The holder is captured now because the viewHolder field is replaced every time
                // inflateView runs. The click then acts on the row it was set on.
                final ChatMessage.ViewHolder holder = viewHolder;
                viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Set before the permission request so that the grant callback can find
                        // the row.
                        pendingHolder = holder;
                        requestPermissions(playPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                });
                // With no player, the row shows the stored progress and the play icon.
                if (playbackManager.getPlayer() != null) {
                    AudioPlayer player = playbackManager.getPlayer();
                    player.bind(message, viewHolder.progressBar, viewHolder.playButton, viewHolder.durationText);
                } else {
                    viewHolder.progressBar.setProgress(message.progress);
                    viewHolder.playButton.setImageDrawable(context.getDrawable(R.drawable.ic_play_36dp));
                }
            }
        }

        // Only received bubbles are tinted. Highlighted messages use the channel filter, the rest
        // use the chat filter.
        if (!message.isSent() && viewHolder.balloon != null && viewHolder.balloonParent != null) {
            if (message.highlighted) {
                viewHolder.balloon.getBackground().setColorFilter(AppController.instance.config.channelBubbleFilter);
            } else {
                viewHolder.balloon.getBackground().setColorFilter(AppController.instance.config.chatBubbleFilter);
            }
        }
        // The child controls are made non-focusable so they do not take focus away from the list
        // row.
        if (viewHolder.progressBar != null) {
            viewHolder.progressBar.setFocusable(false);
        }
        if (viewHolder.playButton != null) {
            viewHolder.playButton.setFocusable(false);
        }
        if (viewHolder.downloadButton != null) {
            viewHolder.downloadButton.setFocusable(false);
        }
        if (viewHolder.nameText != null) {
            viewHolder.nameText.setFocusable(false);
        }
        // bindCommon reads viewHolder, so it must run after the holder has been chosen and bound.
        return bindCommon(position, convertView, parent);
    }

    /**
     * Inflates the sent or received layout and fills only that direction's fields; fields for the
     * other direction stay null. context must be an Activity. The holder is stored as the view's
     * tag so getView can reuse it.
     */
    public final View inflateView() {
        viewHolder = new ChatMessage.ViewHolder();
        View convertView;
        if (message.isSent()) {
            // The layout is inflated without a parent. The sent and received layouts use different
            // ids for their progress view, but both are stored in uploadProgress.
            convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_audio_sent, null);
            viewHolder.statusText = (TextView) convertView.findViewById(R.id.txt_status);
            viewHolder.sendingIcon = (ImageView) convertView.findViewById(R.id.icon_status_sending);
            viewHolder.serverReceivedIcon = (ImageView) convertView.findViewById(R.id.icon_status_srv_rcv);
            viewHolder.clientReceivedIcon = (ImageView) convertView.findViewById(R.id.icon_status_cli_rcv);
            viewHolder.readIcon = (ImageView) convertView.findViewById(R.id.icon_status_read);
            viewHolder.failedIcon = (ImageView) convertView.findViewById(R.id.icon_failed);
            viewHolder.uploadProgress = convertView.findViewById(R.id.upload_progress);
        } else {
            convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_item_audio_received, null);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            viewHolder.downloadView = convertView.findViewById(R.id.download_view);
            viewHolder.downloadButton = (ImageButton) convertView.findViewById(R.id.btn_download);
            viewHolder.uploadProgress = convertView.findViewById(R.id.download_progress);
        }
        // These ids are looked up in either layout. findViewById returns null for any id the
        // layout lacks.
        viewHolder.balloonParent = convertView.findViewById(R.id.parent_chat_balloon);
        viewHolder.balloon = (ChatBubbleView) convertView.findViewById(R.id.chat_balloon);
        viewHolder.dateText = (TextView) convertView.findViewById(R.id.txt_date);
        viewHolder.dateHeader = (TextView) convertView.findViewById(R.id.date_header);
        viewHolder.playButton = (ImageButton) convertView.findViewById(R.id.btn_play);
        viewHolder.progressBar = (AppCompatSeekBar) convertView.findViewById(R.id.player_progress);
        viewHolder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.avatar);
        viewHolder.durationText = (TextView) convertView.findViewById(R.id.txt_duration);
        viewHolder.avatarView = convertView.findViewById(R.id.avatar_view);
        viewHolder.iconView = convertView.findViewById(R.id.icon_view);
        viewHolder.fileSizeText = (TextView) convertView.findViewById(R.id.txt_file_size);
        viewHolder.messageText = (TextView) convertView.findViewById(R.id.txt_message);
        viewHolder.selectionView = convertView.findViewById(R.id.selection_view);
        viewHolder.llabView = convertView.findViewById(R.id.llab);
        convertView.setTag(viewHolder);
        return convertView;
    }

    @Override
    public boolean isPlayable() {
        return true;
    }

    @Override
    public String getNotificationText() {
        return "\uD83C\uDFB5 " + context.getString(R.string.notification_audio);
    }

    public AudioChatAttachment(Context context, ChatController callback, ChatMessage message) {
        super(context, callback, message);
        // Without a controller, playbackManager stays null.
        if (callback != null) {
            playbackManager = callback.getPlaybackManager();
        }
    }

    /**
     * When permission is granted, the message goes to AppController.dispatchMessage and the button
     * is swapped for the progress view. Exceptions from the swap are swallowed, such as a holder
     * whose downloadButton is null. A denial does nothing.
     */
    public PermissionListener downloadPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            AppController.instance.dispatchMessage(message);
            try {
                viewHolder.downloadButton.setVisibility(View.GONE);
                viewHolder.uploadProgress.setVisibility(View.VISIBLE);
            } catch (Exception ignore) {}

        }
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    public PermissionListener playPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // A click that never stored a holder leaves nothing to play, so the grant is ignored.
            ChatMessage.ViewHolder holder = pendingHolder;
            if (holder != null) {
                handleMediaState(holder);
            }
        }
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };
}
