/*
 * Renders a file message, downloads it after storage permission is granted and opens it as a PDF.
 * getView picks one of three states: a received file not yet downloaded shows a download button,
 * or a progress view when AppController already has the chatId; a sent file with status 2 shows
 * progress; any other shows neither. Tapping the bubble asks for write permission to dispatch the
 * message, or for read permission to open the file. The two permission listeners act on the
 * viewHolder field, which holds the holder from the most recent getView of this attachment.
 */
package app.chat.attachment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.AppController;
import shared.util.text.format.StringUtils;
import app.chat.ChatController;
import app.chat.ChatMessage;
import app.util.FormatUtils;
import tv.ip.aulaam.R;
import tv.ip.my.model.chatAttachments.ChatBubbleView;
import tv.ip.permission.PermissionListener;

public class DocumentChatAttachment extends ChatAttachment {

    public DocumentChatAttachment(Context context, ChatController callback, ChatMessage message) {
        super(context, callback, message );
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public String getText() {
        return String.format("document= %s", message.name);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "text");
        json.put("sent", AppController.instance.getTimeSinceSync());
        // Same string as getText. With name "report.pdf" this gives "document=
        // report.pdf"; a null name gives "document= null".
        json.put("text", String.format("document= %s", message.name));
        // The payload carries fileId, while "text" is only the "document= name" label.
        json.put("file_id", message.fileId);
        if( message.isGroup ){
            json.put("target_group", message.target);
            Objects.requireNonNull(AppController.instance.config);
            json.put("no_confirm", true);
        } else {
            json.put("target", message.target);
        }
        json.put("read_once", true);

        return json;
    }

    @Override
    public String getNotificationText() {
        return StringUtils.formatNotification(context, R.string.notification_document, StringUtils.emojiPrefix("\uD83D\uDCC4 "));
    }

    /**
     * When write permission is granted, the message is handed to AppController.dispatchMessage and
     * the button is swapped for the progress view. Errors from those view updates are ignored, for
     * example when no holder has been bound yet. A denial does nothing.
     */
    public PermissionListener writePermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            AppController.instance.dispatchMessage(message);
            try {
                viewHolder.downloadButton.setVisibility( View.GONE );
                viewHolder.progressView.setVisibility( View.VISIBLE );
            } catch (Exception ignored) { }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    /**
     * When read permission is granted, openPdf runs. A denial is silent.
     */
    public PermissionListener readPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            openPdf();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if( convertView != null && convertView.getTag() != null ){
            viewHolder = (ChatMessage.ViewHolder)convertView.getTag();
            if( AppController.debugLogging ) Log.d("CHATREFACTORLOG", "DocumentChatAttachment: getTag()");
        } else {
            viewHolder = new ChatMessage.ViewHolder();
            // The sent layout's upload_progress and the received layout's download_progress both
            // end up in progressView, so later code handles them the same way.
            if (message.isSent()) {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_file_sent, null);
                viewHolder.statusText = (TextView) convertView.findViewById(R.id.txt_status);
                viewHolder.sendingIcon = (ImageView) convertView.findViewById(R.id.icon_status_sending);
                viewHolder.serverReceivedIcon = (ImageView) convertView.findViewById(R.id.icon_status_srv_rcv);
                viewHolder.clientReceivedIcon = (ImageView) convertView.findViewById(R.id.icon_status_cli_rcv);
                viewHolder.readIcon = (ImageView) convertView.findViewById(R.id.icon_status_read);
                viewHolder.failedIcon = (ImageView) convertView.findViewById(R.id.icon_failed);
                viewHolder.progressView = convertView.findViewById(R.id.upload_progress );
            } else {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_file_received, null);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                viewHolder.progressView = convertView.findViewById(R.id.download_progress );
            }
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.txt_date);
            viewHolder.dateHeader = (TextView) convertView.findViewById(R.id.date_header);
            viewHolder.downloadView = convertView.findViewById(R.id.download_view);
            viewHolder.downloadButton = (ImageButton) convertView.findViewById(R.id.btn_download);
            viewHolder.subtitle = (TextView) convertView.findViewById(R.id.txt_file_size);
            viewHolder.parentBalloon = convertView.findViewById(R.id.parent_chat_balloon);
            viewHolder.balloon = viewHolder.balloonLayout = (ChatBubbleView) convertView.findViewById(R.id.chat_balloon);
            viewHolder.messageText = (TextView) convertView.findViewById(R.id.txt_message);
            viewHolder.selectionView = convertView.findViewById(R.id.selection_view);
            viewHolder.llabView = convertView.findViewById( R.id.llab );

            convertView.setTag(viewHolder);
            if( AppController.debugLogging ) Log.d("CHATREFACTORLOG", "DocumentChatAttachment: createView()");
        }
        // With no null check, this needs txt_file_size in both layouts. The size is reformatted on
        // every bind.
        viewHolder.subtitle.setText(FormatUtils.formatSize(message.size));
        // This is the received, not yet downloaded state. The balloon click is cleared so a
        // listener left on a recycled row cannot fire. No long-press listener is set in this
        // branch.
        if( (!message.isSent() ) && (!message.downloaded) ){
            viewHolder.downloadView.setVisibility( View.VISIBLE );
            viewHolder.progressView.setVisibility( View.GONE );
            viewHolder.downloadButton.setVisibility( View.VISIBLE );
            viewHolder.balloon.setOnClickListener( null );
            // When containsChatId is true, progress replaces the button and the button gets no new
            // click listener.
            if( AppController.instance.containsChatId(message.chatId) ){
                viewHolder.downloadButton.setVisibility( View.GONE );
                viewHolder.progressView.setVisibility( View.VISIBLE );
            } else {
                viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissions(writePermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                });
            }
        } else {
            // A sent message whose status equals 2 shows the progress view. The null checks cover
            // layouts that lack any of these ids.
            if ( message.isSent() && message.status == 2) {
                if( viewHolder.downloadView != null ) viewHolder.downloadView.setVisibility(View.VISIBLE);
                if( viewHolder.downloadButton != null ) viewHolder.downloadButton.setVisibility(View.GONE);
                if( viewHolder.progressView != null ) viewHolder.progressView.setVisibility(View.VISIBLE);
            } else {
                if( viewHolder.downloadView != null ) viewHolder.downloadView.setVisibility( View.GONE );
                if( viewHolder.downloadButton != null ) viewHolder.downloadButton.setVisibility( View.GONE );
                if( viewHolder.progressView != null ) viewHolder.progressView.setVisibility( View.GONE );
            }

            viewHolder.balloon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                            // Dispatch when the message is received or allows retry and is not
                            // downloaded; otherwise open it. For example, a sent message with
                            // allowRetry true and downloaded false is dispatched again, and a
                            // downloaded received one is opened.
                            if ((!message.isSent() || message.allowRetry ) && !message.downloaded ) {
                                requestPermissions(writePermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE );
                            } else {
                                requestPermissions(readPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE);
                            }
                }
            } );

            viewHolder.balloon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.selectPosition( position, true );
                    return false;
                }
            } );
        }

        // Received rows are tinted: isMine selects sentBubbleFilter and others get
        // chatBubbleFilter.
        if( !message.isSent() ){
            if( viewHolder.balloonLayout != null && viewHolder.parentBalloon != null ){
                if( message.isMine ){
                    viewHolder.balloonLayout.getBackground().setColorFilter( AppController.instance.config.sentBubbleFilter );
                } else {
                    viewHolder.balloonLayout.getBackground().setColorFilter( AppController.instance.config.chatBubbleFilter );
                }
            }
        }
        if( viewHolder.downloadButton != null ) {
            // A focusable button inside a list row can keep the row from getting item clicks, so
            // focus is turned off here.
            viewHolder.downloadButton.setFocusable( false );
        }

        // Runs last, after visibility, listeners and tint are set for this message.
        bindCommon(position, convertView, parent);

        return convertView;
    }

    public final void openPdf() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // message.body is used as the local file path. getUriForFile runs outside the try below,
        // so any exception it throws reaches the caller instead of the dialog.
        Uri fileUri = FileProvider.getUriForFile(context,
                "tv.ip.aulaam.fileprovider",
                new File(message.body));
        // The MIME type is always application/pdf, whatever the file name is.
        intent.setDataAndType(fileUri, "application/pdf");
        // The read grant lets the viewing app open the content URI. NO_HISTORY keeps that activity
        // out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        try{
            context.startActivity(intent);
        }catch(Exception ex){
            // custom message
            final TextView linkView = new TextView(context);
            // Any failure to start the viewer, such as no app for the type, ends here and shows a
            // dialog with a link.
            SpannableString str = new SpannableString("Instale um aplicativo visualizador de pdf para abrir o documento. https://play.google.com/store/search?q=pdf%20viewer");
            Linkify.addLinks(str, Linkify.WEB_URLS);
            linkView.setText(str);
            // Without LinkMovementMethod, the linkified URL would be shown but could not be
            // tapped.
            linkView.setMovementMethod(LinkMovementMethod.getInstance());

            // custom margin for the dialog
            LinearLayout ll = new LinearLayout(context);
            LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 16 dp to pixels; a density of 2.0 gives 32 px on each side.
            int margin = (int) (16 * context.getResources().getDisplayMetrics().density);
            llParam.setMargins(margin, margin, margin, margin);
            ll.addView(linkView, llParam);

            // show the alert dialog with the link
            new AlertDialog.Builder(context)
                    .setTitle("Visualizador de PDF não encontrado")
                    .setView(ll)
                    .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The only button just closes the dialog and starts nothing else.
                            dialog.dismiss();
                        }
                    }).show();
        }
    }
}
