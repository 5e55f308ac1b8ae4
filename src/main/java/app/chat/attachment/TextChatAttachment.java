/*
 * Renders and serializes a plain text chat message. toJson builds the outgoing JSON payload and
 * picks a group or direct target. getView inflates or reuses a row view and picks the layout from
 * the message's direction and channel flags. It then tints incoming bubbles, pads and sets the
 * text, and linkifies it. The row's views are cached in a ChatMessage.ViewHolder kept both in the
 * view's tag and in the inherited viewHolder field, so a recycled row skips the findViewById
 * lookups.
 */
package app.chat.attachment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.controller.AppController;

import app.chat.ChatController;
import app.chat.ChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.aulaam.R;

public class TextChatAttachment extends ChatAttachment
{
    @Override
    public String getText()
    {
        return message.text;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject ret = new JSONObject();

        ret.put("type", "text");

        // The payload is built fresh on each call, so sent is read from getTimeSinceSync when
        // serializing, not when the message was created.
        ret.put("sent", AppController.instance.getTimeSinceSync());
        ret.put("text", message.text);

        // A group message carries target_group plus no_confirm true, while a direct one carries
        // only target. For example isGroup false with target "42" gives type, sent, text, target
        // "42" and read_once.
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
        return message.text;
    }

    @SuppressLint({ "DefaultLocale" })
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A row is rebuilt when there is nothing to recycle or the recycled view has no holder in
        // its tag. Otherwise the cached holder is reused as it is.
        if ((convertView == null) || (null == convertView.getTag()))
        {
            viewHolder = new ChatMessage.ViewHolder();

            // Outgoing rows get the delivery status views and incoming rows get the sender name
            // view instead. So nameText stays null on outgoing holders and the status fields stay
            // null on incoming ones.
            if (message.isOutgoing())
            {
                if (message.isChannel)
                {
                    convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_sent, null);
                }
                else
                {
                    convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_sent, null);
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
                // Incoming rows use the channel layout when either isChannel or hasChannelStyle is
                // set. Outgoing rows look only at isChannel.
                if (message.isChannel || message.hasChannelStyle)
                {
                    convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.channel_chat_item_received, null);
                }
                else
                {
                    convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_received, null);
                }

                viewHolder.nameText = convertView.findViewById(R.id.txt_name);
            }

            viewHolder.parentChatBalloon = convertView.findViewById(R.id.parent_chat_balloon);
            viewHolder.chatBalloon = convertView.findViewById(R.id.chat_balloon);
            viewHolder.dateText = convertView.findViewById(R.id.txt_date);
            viewHolder.dateHeader = convertView.findViewById(R.id.date_header);
            viewHolder.messageText = convertView.findViewById(R.id.txt_message);
            viewHolder.selectionView = convertView.findViewById(R.id.selection_view);
            viewHolder.llabView = convertView.findViewById(R.id.llab);
            // Storing the holder in the tag is what lets the else branch below reuse it on a later
            // call.
            convertView.setTag(viewHolder);

            if (AppController.debugLogging)
            {
                Log.d("CHATREFACTORLOG", "TextChatAttachment: createView()");
            }
        }
        else
        {
            viewHolder = (ChatMessage.ViewHolder) convertView.getTag();
        }

        // Only incoming bubbles are tinted, with a color filter from the app config chosen by
        // hasChannelStyle. Outgoing bubbles keep the layout's own background.
        if (!message.isOutgoing())
        {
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

        bindCommon(position, convertView, parent);

        //region Show Message Text
        if (message.text != null && !message.text.isEmpty())
        {
            // The text gets a trailing whitespace suffix. The suffix is longer when the date label
            // has more than five characters, and outgoing rows get extra leading spaces and a tab
            // in front of it. For example an incoming message whose date reads "10:30" (five
            // characters) keeps the short suffix, while "10:30 PM" switches to the long one.
            String suffix = " \t        \r";
            if (viewHolder.dateText != null && viewHolder.dateText.getText() != null && viewHolder.dateText.getText().length() > 5)
            {
                suffix = " \t   \t        \r";
            }

            if (message.isOutgoing())
            {
                suffix = " \t  " + suffix;
            }

            viewHolder.messageText.setText(String.format("%s%s", message.text, suffix));
        }
        else
        {
            // Null or empty text clears the view, so a recycled row does not keep showing the
            // previous message.
            viewHolder.messageText.setText("");
        }
        //endregion

        //region Linkify Text
        if (!message.isChannel || message.isOutgoing())
        {
            linkifyUrls(viewHolder.messageText, callback);
            linkifyMentions(viewHolder.messageText, callback);
        }

        if (viewHolder.messageText != null)
        {
            // Clearing focusability on the text and name views keeps the list row itself
            // clickable, since focusable children in a list row can take its clicks and selection.
            viewHolder.messageText.setFocusable(false);
        }

        if (viewHolder.nameText != null)
        {
            viewHolder.nameText.setFocusable(false);
        }
        //endregion

        return convertView;
    }

    @Override
    public boolean isMedia()
    {
        return false;
    }

    public TextChatAttachment(Context context, ChatController callback, ChatMessage message)
    {
        super(context, callback, message);
    }
}
