/*
 * Shows a control message as a plain text row with an optional date header. It has no avatar,
 * status icons or click listeners, and unlike the contact and document rows it never calls
 * bindCommon. toJson builds the same "text"-typed payload as the other attachments, without extra
 * fields, and the notification text is just the message text.
 */
package app.chat.attachment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.AppController;
import app.chat.ChatController;
import app.chat.ChatMessage;
import tv.ip.aulaam.R;

public class ControlMessagesChatAttachment extends ChatAttachment {
    public ControlMessagesChatAttachment(Context context, ChatController callback, ChatMessage message) {
        super(context, callback, message);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String getText() {
        return message.text;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "text");
        json.put("sent", AppController.instance.getTimeSinceSync());
        json.put("text", message.text);
        // Group messages go to target_group with no_confirm, and direct ones go to target. Both
        // get read_once true.
        if( message.isGroup ){
            json.put("target_group", message.target);
            // A null config throws NullPointerException here, so no payload is returned.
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
        return  message.text;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A view is reused only when it carries a tag. Otherwise the single control layout is
        // inflated, since sent and received control messages look the same.
        if (convertView != null && convertView.getTag() != null) {
            viewHolder = (ChatMessage.ViewHolder) convertView.getTag();
            if (AppController.debugLogging)
                Log.d("CHATREFACTORLOG", "ControlMessagesChatAttachment: getTag()");
        } else {
            viewHolder = new ChatMessage.ViewHolder();
            convertView = ((Activity) context)
                    .getLayoutInflater()
                    .inflate(R.layout.chat_item_control_messages, null);

            viewHolder.messageText = (TextView) convertView.findViewById(R.id.txt_message);
            viewHolder.dateHeader = (TextView) convertView.findViewById(R.id.date_header);
            viewHolder.llabView = convertView.findViewById( R.id.llab );
            convertView.setTag(viewHolder);
            if (AppController.debugLogging)
                Log.d("CHATREFACTORLOG", "ControlMessagesChatAttachment: createView()");
        }

        viewHolder.messageText.setText( message.text );
        // The header is hidden first so that a recycled row which showed a date does not keep it.
        // It is shown again only when showDateHeader is true.
        viewHolder.dateHeader.setVisibility( View.GONE );
        if( message.showDateHeader ){
            viewHolder.dateHeader.setVisibility( View.VISIBLE );
            viewHolder.dateHeader.setText( message.dateHeader );
        }

        // Returned without bindCommon, so the shared per-row binding never touches control rows.
        return convertView;
    }
}
