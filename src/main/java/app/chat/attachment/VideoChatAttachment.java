/*
 * Renders and serializes a video chat message that reuses the image row layouts. toJson sends the
 * getText summary together with the file id. getView inflates or reuses a row and shows the
 * duration label. It then switches between a download state and a play state according to
 * direction, channel flag, downloaded, status and transfer mode. showDownloadButton and
 * showPlayButton set visibility and click handlers on the shared viewHolder, and their buttons go
 * through requestPermissions with the two permission listeners. Those listeners either dispatch
 * the message for download or open it in MyImageViewActivity, while streamed incoming videos skip
 * both and are opened directly by openVideo.
 */
package app.chat.attachment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.controller.AppController;

import app.chat.ChatController;
import app.chat.ChatMessage;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.aulaam.R;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.permission.PermissionListener;

public class VideoChatAttachment extends ChatAttachment
{
    /**
     * Listener para cuando se requiere el permiso para manejar archivos.
     */
    public PermissionListener downloadPermissionListener = new PermissionListener()
    {
        @Override
        public void onPermissionGranted()
        {
            // When permission is granted, the message is handed to dispatchMessage first. Only
            // after that is the current holder switched from the download button to the progress
            // indicator.
            AppController.instance.dispatchMessage(message);

            // Esto es un peligro, ya sea que el holder este activo o no, estamos asumiendo que
            // el usuario sigue teniendo un view con este attachment.
            try
            {
                viewHolder.btnDownload.setVisibility(View.GONE);
                viewHolder.downloadProgress.setVisibility(View.VISIBLE);
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions)
        {
            // Sin accion especial. El usuario puede intentar descargar nuevamente.
        }
    };

    @SuppressLint("DefaultLocale")
    @Override
    public String getText()
    {
        // Uses the default locale. For example, name "clip.mp4" and duration 42 give "video=
        // clip.mp4 42".
        return String.format("video= %s %d", message.name, message.duration);
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        // The payload has the same shape as the text attachment's payload, except that text is the
        // getText summary and file_id is added. For example a direct message to target "42" gives
        // type, sent, the "video= ..." text, file_id, target "42" and read_once.
        JSONObject ret = new JSONObject();

        ret.put("type", "text");

        ret.put("sent", AppController.instance.getTimeSinceSync());
        ret.put("text", getText());
        ret.put("file_id", message.fileId);

        if (message.isGroup)
        {
            ret.put("target_group", message.target);
            ret.put("no_confirm", true);
        }
        else
        {
            ret.put("target", message.target);
        }

        // Eliminar lo antes posible.
        ret.put("read_once", true);

        return ret;
    }

    @Override
    public String getPreviewText()
    {
        // The preview never includes the name, only an emoji prefix and the localized label.
        return "\uD83C\uDFA5 " + context.getString(R.string.notification_video);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Va a usar el mismo layout que imagen. Solo se le quita el boton, y se le agrega un label con la duracion.
        if ((convertView == null) || (null == convertView.getTag()))
        {
            // inflateView also replaces the viewHolder field, so everything below works on the new
            // holder.
            convertView = this.inflateView();

            if (AppController.debugLogging)
            {
                Log.d("CHATREFACTORLOG", "VideoChatAttachment: createView()");
            }
        }
        else
        {
            viewHolder = (ChatMessage.ViewHolder) convertView.getTag();

            if (AppController.debugLogging)
            {
                Log.d("CHATREFACTORLOG", "VideoChatAttachment: getTag()");
            }

            // Si el holder reciclado no tiene todas las vistas de este tipo, se crea de nuevo.
            if (viewHolder == null ||
                    (message.isOutgoing() && (viewHolder.statusText == null || viewHolder.sendingIcon == null || viewHolder.serverReceivedIcon == null ||
                            viewHolder.clientReceivedIcon == null || viewHolder.readIcon == null || viewHolder.failedIcon == null)) ||
                    (!message.isOutgoing() &&  (viewHolder.nameText == null || viewHolder.downloadView == null || viewHolder.btnDownload == null)) ||
                    (!message.isOutgoing() && viewHolder.parentChatBalloon == null) ||
                            (viewHolder.chatBalloon == null || viewHolder.dateText == null || viewHolder.dateHeader == null || viewHolder.downloadProgress == null ||
                                        viewHolder.imgThumb == null || viewHolder.videoInfo == null || viewHolder.txtDuration == null ||
                                        viewHolder.playVideoView == null || viewHolder.btnPlay == null || viewHolder.messageText == null ||
                                        viewHolder.selectionView == null || viewHolder.llabView == null)
            )
            {
                // The check mirrors what inflateView fills for this direction. Outgoing rows need
                // the status views, incoming rows need the name, download view, download button
                // and parent balloon, and both need the shared media and text views. For example a
                // holder built by TextChatAttachment has no imgThumb, so a recycled text row is
                // replaced here.
                convertView = this.inflateView();
            }
        }

        // The duration is read in seconds and split into minutes and remaining seconds, with
        // minutes not wrapping at an hour. For example 125 gives 2 minutes and 125 - 120 = 5
        // seconds, shown as "02:05", while 3725 shows "62:05". Locale.ENGLISH keeps the digits
        // ASCII on every device locale.
        viewHolder.videoInfo.setVisibility(View.VISIBLE);
        viewHolder.txtDuration.setText(String.format(Locale.ENGLISH, "%02d:%02d", TimeUnit.SECONDS.toMinutes(message.duration),
                                                                        TimeUnit.SECONDS.toSeconds(message.duration) - TimeUnit.MINUTES.toSeconds(
                                                                        TimeUnit.SECONDS.toMinutes(message.duration))));

        viewHolder.imgThumb.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // The long press reports this row's position to the controller. Returning false
                // leaves the event unconsumed.
                callback.onItemLongClick(position, true);
                return false;
            }
        });

        // Outgoing channel videos follow downloaded like received ones. Outgoing non-channel
        // videos load their thumbnail from the local filePath before the play state is chosen.
        if (message.isOutgoing())
        {
            if (message.isChannel)
            {
                if (!message.downloaded)
                {
                    showDownloadButton();
                }
                else
                {
                    // When status equals 2, the play view is hidden and the progress indicator
                    // shown. Any other status shows the play button.
                    if (message.status != 2)
                    {
                        showPlayButton();
                    }
                    else
                    {
                        viewHolder.playVideoView.setVisibility(View.GONE);
                        viewHolder.downloadProgress.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                viewHolder.imgThumb.setImageURI(Uri.parse("file://" + message.filePath));

                if (message.status != 2)
                {
                    showPlayButton();
                }
                else
                {
                    viewHolder.playVideoView.setVisibility(View.GONE);
                    viewHolder.downloadProgress.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            if (!message.downloaded)
            {
                // For stream delivery, filePath is treated as a full URI and played in place
                // without downloading. downloaded stays false.
                if (message.transferMode != null && message.transferMode.equalsIgnoreCase("stream") && message.filePath != null)
                {
                    viewHolder.downloadView.setVisibility(View.GONE);
                    viewHolder.playVideoView.setVisibility(View.VISIBLE);
                    // The thumbnail URI is made by replacing every ".mp4" in filePath with
                    // ".jpeg", so "clip.mp4" becomes "clip.jpeg". The play button here calls
                    // openVideo directly, without a permission request.
                    String uri = message.filePath.replace(".mp4", ".jpeg");
                    viewHolder.imgThumb.setImageURI(Uri.parse(uri));
                    viewHolder.btnPlay.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            openVideo();
                        }
                    });
                }
                else
                {
                    showDownloadButton();
                }
            }
            else
            {
                showPlayButton();
            }
        }

        if (!message.isOutgoing())
        {
            // The channel color depends on hasChannelStyle, while the layout choice in inflateView
            // depends only on isChannel.
            if (viewHolder.chatBalloon != null && viewHolder.parentChatBalloon != null)
            {
                // aqui cambiar los colores de los chats
                if (message.hasChannelStyle)
                {
                    viewHolder.chatBalloon.getBackground().setColorFilter(AppController.instance.config.channelBubbleFilter);
                }
                else
                {
                    viewHolder.chatBalloon.getBackground().setColorFilter(AppController.instance.config.chatBubbleFilter);
                }
            }
        }

        // btnDownload is required only for incoming holders, so it can be null on outgoing rows.
        // Both buttons lose focusability so the row keeps its own click handling.
        if (viewHolder.btnDownload != null)
        {
            viewHolder.btnDownload.setFocusable(false);
        }

        if (viewHolder.btnPlay != null)
        {
            viewHolder.btnPlay.setFocusable(false);
        }

        // Here bindCommon runs last, after the state views are set. The text attachment calls it
        // before setting its text.
        bindCommon(position, convertView, parent);

        return convertView;
    }

    /**
     * Creacion de la vista del Video Message.
     */
    public final View inflateView()
    {
        View convertView;

        // The viewHolder field is replaced before inflating. A caller must therefore use the
        // returned view together with this new holder, and the previous holder is no longer
        // referenced here.
        viewHolder = new ChatMessage.ViewHolder();

        if (message.isOutgoing())
        {
            if (message.isChannel)
            {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_sent_image, null);
            }
            else
            {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sent_image, null);
            }

            viewHolder.statusText = convertView.findViewById(R.id.txt_status);
            viewHolder.sendingIcon = convertView.findViewById(R.id.icon_status_sending);
            viewHolder.serverReceivedIcon = convertView.findViewById(R.id.icon_status_srv_rcv);
            viewHolder.clientReceivedIcon = convertView.findViewById(R.id.icon_status_cli_rcv);
            viewHolder.readIcon = convertView.findViewById(R.id.icon_status_read);
            viewHolder.failedIcon = convertView.findViewById(R.id.icon_failed);
        }
        else
        {
            if (message.isChannel)
            {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_image_received, null);
            }
            else
            {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_image_received, null);
            }

            viewHolder.nameText = convertView.findViewById(R.id.txt_name);
        }

        // These lookups are shared by both directions. An id missing from the inflated layout
        // leaves its field null, and the recycle check in getView then treats such a holder as
        // unusable.
        viewHolder.downloadView = convertView.findViewById(R.id.download_view);
        viewHolder.btnDownload = convertView.findViewById(R.id.btn_download);
        viewHolder.parentChatBalloon = convertView.findViewById(R.id.parent_chat_balloon);
        viewHolder.chatBalloon = convertView.findViewById(R.id.chat_balloon);
        viewHolder.dateText = convertView.findViewById(R.id.txt_date);
        viewHolder.dateHeader = convertView.findViewById(R.id.date_header);
        viewHolder.imgThumb = convertView.findViewById(R.id.img_thumb);
        viewHolder.downloadProgress = convertView.findViewById(R.id.download_progress);
        viewHolder.videoInfo = convertView.findViewById(R.id.video_info);
        viewHolder.txtDuration = convertView.findViewById(R.id.txt_duration);
        viewHolder.playVideoView = convertView.findViewById(R.id.play_video_view);
        viewHolder.btnPlay = convertView.findViewById(R.id.btn_play);
        viewHolder.messageText = convertView.findViewById(R.id.txt_message);
        viewHolder.selectionView = convertView.findViewById(R.id.selection_view);
        viewHolder.llabView = convertView.findViewById(R.id.llab);

        convertView.setTag(viewHolder);

        return convertView;
    }

    /**
     * Abre MyImageViewActivity para reproducir el video.
     */
    public final void openImage()
    {
        // filePath is passed as a raw string extra together with a video mime type. getView
        // reaches this through playPermissionListener once read permission is granted.
        Intent intent = new Intent(context, MyImageViewActivity.class);
        intent.putExtra("IMAGE_FILE_URI", message.filePath);
        intent.putExtra("mime", "video/*");
        context.startActivity(intent);
    }

    public final void openVideo()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.filePath));
        // setDataAndType sets the URI and the mime type together, because setting the type on its
        // own would clear the data given to the constructor.
        intent.setDataAndType(Uri.parse(message.filePath), "video/*");
        context.startActivity(intent);
    }

    // Listener para cuando se requiere el permiso para manejar archivos.
    public PermissionListener playPermissionListener = new PermissionListener()
    {
        @Override
        public void onPermissionGranted()
        {
            openImage();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions)
        {
            // Sin accion especial. El usuario puede intentar acceder nuevamente.
        }
    };

    public void showDownloadButton()
    {
        // The thumbnail comes from the base64 JPEG carried in the message, not from a local file.
        viewHolder.downloadView.setVisibility(View.VISIBLE);
        viewHolder.playVideoView.setVisibility(View.GONE);
        viewHolder.btnDownload.setVisibility(View.VISIBLE);
        viewHolder.downloadProgress.setVisibility(View.GONE);

        viewHolder.imgThumb.setImageURI(Uri.parse("data:image/jpeg;base64," + message.thumbnailBase64));

        // Si esta en la lista de mensajes en espera de descarga...
        if (AppController.instance.containsChatId(message.chatId))
        {
            // Mostrar espera descarga.
            viewHolder.btnDownload.setVisibility(View.GONE);
            // For a chat id that is already queued, only the progress indicator shows, and this
            // call changes no click listeners.
            viewHolder.downloadProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            // Cuando es un video no se necesita mostrar el preview al lado.
            viewHolder.imgThumb.setOnClickListener(null);

            viewHolder.btnDownload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Write permission is requested first, and downloadPermissionListener then
                    // dispatches the download.
                    requestPermissions(downloadPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
        }
    }

    public void showPlayButton()
    {
        // downloadView is null-checked because outgoing holders do not require it. The recycle
        // check in getView guarantees the other views used here.
        if(viewHolder.downloadView != null)
            viewHolder.downloadView.setVisibility(View.GONE);
        viewHolder.playVideoView.setVisibility(View.VISIBLE);
        viewHolder.downloadProgress.setVisibility(View.GONE);

        // The thumbnail is read from the local file, so filePath must name a file on the device in
        // this state.
        viewHolder.imgThumb.setImageURI(Uri.parse("file://" + message.filePath));

        viewHolder.btnPlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Playback asks for read permission, then playPermissionListener opens
                // MyImageViewActivity through openImage.
                requestPermissions(playPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });
    }

    @Override
    public boolean isMedia()
    {
        // Unlike the text attachment, this type reports itself as media.
        return true;
    }

    public VideoChatAttachment(Context context, ChatController callback, ChatMessage message)
    {
        super(context, callback, message);
    }
}
