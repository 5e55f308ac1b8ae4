/*
 * Base class for chat row renderers. It holds the context, controller, message and the view holder
 * that a subclass's getView fills in. Subclasses end getView with bindCommon, which sets the date
 * header, the time and, for sent messages, the delivery status. bindCommon then calls
 * bindSelection to apply the selection background, the overlay and the click or long-click
 * listeners. Static helpers turn @mentions and web addresses in a TextView into clickable spans
 * that route to the controller. requestPermissions wraps the permission builder, and its result
 * arrives on the given listener.
 */
package app.chat.attachment;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.chat.ChatAttachmentContract;
import app.chat.ChatController;
import app.chat.ChatMessage;
import app.controller.AppController;
import tv.ip.aulaam.R;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

public abstract class ChatAttachment implements ChatAttachmentContract {

    public Context context;
    public ChatController callback;
    public ChatMessage message;
    /**
     * A subclass must set this before calling bindCommon or bindSelection, because both read it.
     */
    public ChatMessage.ViewHolder viewHolder;

    public ChatAttachment(Context context, ChatController callback, ChatMessage message) {
        this.context = context;
        this.callback = callback;
        this.message = message;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * Returns the given view unchanged. When the row has no selectionView, nothing is bound.
     */
    public View bindSelection(int position, View parent) {
        if (viewHolder.selectionView != null) {
            if (callback.isSelected(message)) {
                viewHolder.selectionView.setBackgroundColor(AppController.getColorCompat(context, R.color.chat_item_selected_bg));
            } else {
                viewHolder.selectionView.setBackgroundColor(AppController.getColorCompat(context, R.color.transparent));
            }
            // In selection mode, the overlay covers the row and taps toggle the selection.
            if (callback.isSelectionMode()) {
                viewHolder.selectionView.setVisibility(View.VISIBLE);
                viewHolder.selectionView.setOnClickListener(new SelectOnClickListener(this, position));
                // When a date header is shown, the overlay starts 30 dp lower so it does not cover
                // the header. For example, at density 2.0 the top margin is 60 px.
                if (message.showDateHeader) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, (int)(30 * context.getResources().getDisplayMetrics().density), 0, 0);
                    viewHolder.selectionView.setLayoutParams(params);
                } else {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, 0, 0, 0);
                    viewHolder.selectionView.setLayoutParams(params);
                }
            } else {
                // Outside selection mode the overlay is hidden. A long press on the row, or on its
                // message text, starts a selection.
                viewHolder.selectionView.setVisibility(View.GONE);
                viewHolder.llabView.setOnLongClickListener(new ItemLongClickListener(this, position));
                if (viewHolder.messageText != null) {
                    viewHolder.messageText.setOnLongClickListener(new TextLongClickListener(this, position));
                }
            }
        }
        return parent;
    }

    public View bindCommon(int position, View convertView, ViewGroup parent) {

        // The header is hidden first so that a recycled row does not keep the previous message's
        // header.
        if (viewHolder.dateHeader != null) {
            viewHolder.dateHeader.setVisibility(View.GONE);
        }
        if (message.showDateHeader && viewHolder.dateHeader != null) {
            viewHolder.dateHeader.setVisibility(View.VISIBLE);
            viewHolder.dateHeader.setText(message.dateHeader);
        }

        try {
            // The time uses 12-hour "hh:mm a" unless the device is set to 24-hour, which gives
            // "HH:mm". Any exception leaves the time text as it was.
            String format = "hh:mm a";
            if (DateFormat.is24HourFormat(context)) {
                format = "HH:mm";
            }
            if (viewHolder.dateText != null) {
                viewHolder.dateText.setText(DateFormat.format(format, message.getTimestamp()));
            }
        } catch (Exception e) {
        }

        if (message.isSent()) {
            // All status views are hidden first, and then only the one matching the status is
            // shown. An unknown status leaves them all hidden.
            if (viewHolder.failedIcon != null) { viewHolder.failedIcon.setVisibility(View.GONE); }
            if (viewHolder.statusText != null) { viewHolder.statusText.setVisibility(View.GONE); }
            if (viewHolder.sendingIcon != null) { viewHolder.sendingIcon.setVisibility(View.GONE); }
            if (viewHolder.serverReceivedIcon != null) { viewHolder.serverReceivedIcon.setVisibility(View.GONE); }
            if (viewHolder.clientReceivedIcon != null) { viewHolder.clientReceivedIcon.setVisibility(View.GONE); }
            if (viewHolder.readIcon != null) { viewHolder.readIcon.setVisibility(View.GONE); }

            // Status: 0 and 2 sending, 1 failed, 3 received by server, 4 received by client, 5 read
            switch (message.status) {
                case 0:
                case 2:
                    if (viewHolder.sendingIcon != null) { viewHolder.sendingIcon.setVisibility(View.VISIBLE); }
                    if (viewHolder.statusText != null) {
                        viewHolder.statusText.setVisibility(View.VISIBLE);
                        viewHolder.statusText.setText(R.string.sending);
                    }
                    break;

                case 1:
                    if (viewHolder.statusText != null) {
                        viewHolder.statusText.setVisibility(View.VISIBLE);
                        viewHolder.statusText.setText(R.string.failed_to_send);
                    }
                    if (viewHolder.failedIcon != null) {
                        viewHolder.failedIcon.setVisibility(View.VISIBLE);
                        viewHolder.failedIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Retry resends the message and marks it as sending (2). The
                                // refresh then rebinds the row with the sending icon.
                                AppController.instance.sendMessage(message, false);
                                message.status = 2;
                                callback.refresh();
                            }
                        });
                    }
                    break;

                case 3:
                    if (viewHolder.serverReceivedIcon != null) { viewHolder.serverReceivedIcon.setVisibility(View.VISIBLE); }
                    break;

                case 4:
                    if (viewHolder.clientReceivedIcon != null) { viewHolder.clientReceivedIcon.setVisibility(View.VISIBLE); }
                    break;

                case 5:
                    if (viewHolder.readIcon != null) { viewHolder.readIcon.setVisibility(View.VISIBLE); }
                    break;

                default: break;
            }

            // The name label is shown for sent messages when the layout has one.
            if (viewHolder.nameText != null) {
                viewHolder.nameText.setVisibility(View.VISIBLE);
            }
        }

        return bindSelection(position, convertView);
    }

    public void requestPermissions(PermissionListener listener, String ... permissions) {
        // Builds a permission check with a denial message, a go-to-settings button and
        // PermissionActivity, then starts it. The grant or denial arrives on listener.
        new Permission(context).setPermissionListener(listener)
            .setPermissions(permissions)
            .setGotoSettingButton(true)
            .setDeniedMessage(context.getResources().getString(R.string.permission_denied))
            .setRationaleConfirmText(context.getResources().getString(R.string.permission_confirm_button_text))
            .setDeniedCloseButtonText(context.getResources().getString(R.string.permission_close_button_text))
            .setSettingMsgButton(context.getResources().getString(R.string.permission_setting_button_text))
            .setActivityClass(PermissionActivity.class).check();
    }

    public static void linkifyMentions(TextView textView, ChatController controller) {
        // The method returns early when mentions are disabled or the text has no "@", and leaves
        // the TextView untouched.
        if (!AppController.instance.config.isMentionsEnabled()) {
            return;
        }

        if (!textView.getText().toString().contains("@")) {
            return;
        }
        SpannableString processedSpan = new SpannableString(textView.getText());
        try {
            // The empty scheme makes each span's URL the matched text itself, e.g. "@ana_1".
            Linkify.addLinks(processedSpan, Pattern.compile("@[A-Za-z0-9_\\-]+", Pattern.CASE_INSENSITIVE), "");
        } catch (PatternSyntaxException ex) {
            ex.printStackTrace();
        }
        final URLSpan[] spans = processedSpan.getSpans(0, processedSpan.length(), URLSpan.class);
        if (spans.length > 0) {
            for (final URLSpan span : spans) {
                int start = processedSpan.getSpanStart(span);
                int end = processedSpan.getSpanEnd(span);

                // Every span is removed, and only matches with valid boundaries get a clickable
                // span back. A mention must be preceded by the text start, a space or "[", and
                // followed by the text end, a space, "]" or ":". For example, in "mail a@b" the
                // "@b" follows "a", so it gets no link.
                processedSpan.removeSpan(span);

                if (start > 0) {
                    char ch = processedSpan.charAt(start - 1);
                    if (ch != ' ' && ch != '[') {
                        continue;
                    }
                }
                if (end < processedSpan.length()) {
                    char ch = processedSpan.charAt(end);
                    if (ch != ' ' && ch != ']' && ch != ':') {
                        continue;
                    }
                }

                if (start >= 0 && end > start) {
                    processedSpan.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // Every "@" is stripped, so "@ana_1" opens the profile "ana_1".
                            String username = span.getURL().replaceAll("@", "");
                            controller.openProfile(username);
                        }
                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The text is replaced only when at least one match was found.
            textView.setText(processedSpan);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static void linkifyUrls(TextView textView, ChatController controller) {
        // This is a cheap lowercase test for "www" or "http" that skips the regex when neither is
        // present.
        String text = textView.getText().toString().toLowerCase();
        if (!(text.contains("www") || text.contains("http"))) {
            return;
        }
        SpannableString processedSpan = new SpannableString(textView.getText());
        try {
            // If the custom pattern fails to compile, the platform's WEB_URLS matcher is used
            // instead.
            Linkify.addLinks(processedSpan, Pattern.compile("(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+", Pattern.CASE_INSENSITIVE), "");
        } catch (PatternSyntaxException ex) {
            ex.printStackTrace();
            Linkify.addLinks(processedSpan, Linkify.WEB_URLS);
        }
        final URLSpan[] spans = processedSpan.getSpans(0, processedSpan.length(), URLSpan.class);
        if (spans.length > 0) {
            for (final URLSpan span : spans) {
                int start = processedSpan.getSpanStart(span);
                int end = processedSpan.getSpanEnd(span);

                processedSpan.removeSpan(span);

                if (start >= 0 && end > start) {
                    processedSpan.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            controller.openUrl(span.getURL());
                        }
                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            textView.setText(processedSpan);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
