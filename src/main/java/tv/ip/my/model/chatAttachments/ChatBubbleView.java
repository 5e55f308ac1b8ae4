package tv.ip.my.model.chatAttachments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A chat bubble: a vertical box on the bubble's background, which the bubbles tint. */
public class ChatBubbleView extends LinearLayout {

    public ChatBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
