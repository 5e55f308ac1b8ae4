/*
 * Renders a chat row for a shared contact and builds the JSON sent for it. toJson writes a
 * "text"-typed payload with the sync time, text, contact and either a group or direct target.
 * getView reuses a recycled row through its tag or inflates a sent or received layout. It then
 * binds avatar, contact name and body, wires tap and long-press, tints received bubbles and hands
 * off to bindCommon last.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.AppController;
import shared.util.text.format.StringUtils;
import app.chat.ChatController;
import app.chat.ChatMessage;
import tv.ip.aulaam.R;
import tv.ip.my.model.chatAttachments.ChatBubbleView;

public class ContactChatAttachment extends ChatAttachment {

    public ContactChatAttachment(Context context, ChatController callback, ChatMessage message) {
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
        // The timestamp is read when toJson runs, so two calls on the same message can give
        // different "sent" values.
        json.put("sent", AppController.instance.getTimeSinceSync());
        json.put("text", message.text);
        json.put("contact", message.contact);
        // Group messages go to target_group with no_confirm set, and direct messages go to target.
        // Both kinds carry read_once true.
        if( message.isGroup ){
            json.put("target_group", message.target);
            // If config is null this throws NullPointerException and toJson stops before
            // no_confirm is added. The checked value is not otherwise used here.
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
        return StringUtils.formatNotification(context, R.string.notification_contact, StringUtils.emojiPrefix("\uD83D\uDC64 ") );
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is reused only when both the view and its tag are present. Otherwise a fresh
        // layout is inflated and the view lookups run again.
        if (convertView != null && convertView.getTag() != null) {
            viewHolder = (ChatMessage.ViewHolder) convertView.getTag();
            if (AppController.debugLogging)
                Log.d("CHATREFACTORLOG", "ContactChatAttachment: getTag()");
        } else {
            viewHolder = new ChatMessage.ViewHolder();
            // Only the sent layout gets the status text and the five delivery-state icons. Only
            // the received layout gets nameText, and holder fields a layout lacks stay null.
            if (message.isSent()) {
                // The cast requires context to be an Activity, or it throws ClassCastException.
                // The layout is inflated with no parent.
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_contact_sent, null);
                viewHolder.statusText = (TextView) convertView.findViewById(R.id.txt_status);
                viewHolder.sendingIcon = (ImageView) convertView.findViewById(R.id.icon_status_sending);
                viewHolder.serverReceivedIcon = (ImageView) convertView.findViewById(R.id.icon_status_srv_rcv);
                viewHolder.clientReceivedIcon = (ImageView) convertView.findViewById(R.id.icon_status_cli_rcv);
                viewHolder.readIcon = (ImageView) convertView.findViewById(R.id.icon_status_read);
                viewHolder.failedIcon = (ImageView) convertView.findViewById(R.id.icon_failed);
            } else {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_contact_received, null);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            }
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.txt_date);
            viewHolder.dateHeader = (TextView) convertView.findViewById(R.id.date_header);
            viewHolder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.avatar);
            viewHolder.subtitle = (TextView) convertView.findViewById(R.id.txt_nick);
            viewHolder.parentBalloon = convertView.findViewById(R.id.parent_chat_balloon);
            viewHolder.balloon = viewHolder.balloonLayout = (ChatBubbleView) convertView.findViewById(R.id.chat_balloon);
            viewHolder.messageText = (TextView) convertView.findViewById(R.id.txt_message);
            viewHolder.selectionView = convertView.findViewById(R.id.selection_view);
            viewHolder.llabView = convertView.findViewById( R.id.llab );
            // Storing the holder as the tag lets the next getView for this view skip every
            // findViewById call.
            convertView.setTag(viewHolder);
            if (AppController.debugLogging)
                Log.d("CHATREFACTORLOG", "ContactChatAttachment: createView()");
        }

        // An exception here skips the rest of this block, for example the listeners if the avatar
        // URL fails. The bubble tint and bindCommon below still run.
        try {
            // When contact is null, avatar and subtitle are left as they were, which on a recycled
            // row is the previous message's content.
            if (message.contact != null) {
                viewHolder.avatar.setImageURI(Uri.parse(AppController.instance.config.buildAvatarUrl(message.contact)));
                viewHolder.subtitle.setText(message.contact);
            }
            if (message.body != null) {
                viewHolder.messageText.setText(message.body);
            }

            // Listeners are set on every bind, so a recycled row acts on this message and position
            // rather than an earlier one.
            viewHolder.balloon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.openContact(message.contact);
                }
            });

            viewHolder.balloon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.selectPosition(position, true);
                    // Returning false reports the long press as not handled.
                    return false;
                }
            });
        } catch (Exception ignored) {
        }

        // Tinting applies only to rows using the received layout. Among them, isMine picks
        // sentBubbleFilter and the rest get chatBubbleFilter.
        if (!message.isSent()) {
            if (viewHolder.balloonLayout != null && viewHolder.parentBalloon != null) {
                if (message.isMine) {
                    viewHolder.balloonLayout.getBackground().setColorFilter(AppController.instance.config.sentBubbleFilter);
                } else {
                    viewHolder.balloonLayout.getBackground().setColorFilter(AppController.instance.config.chatBubbleFilter);
                }
            }
        }
        // Runs after the holder and view are fully set up, with the same position, view and
        // parent.
        bindCommon(position, convertView, parent);

        return convertView;
    }
}
