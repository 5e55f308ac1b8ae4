/*
 * A long press on a message's text selects the item at this position, just as the row's long-press
 * listener does. It returns false, so the event is not consumed.
 */
package app.chat.attachment;

import android.view.View;

public class TextLongClickListener implements View.OnLongClickListener {
    public final ChatAttachment owner;
    public final int position;

    public TextLongClickListener(ChatAttachment owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        owner.callback.toggleSelection(position, true);
        return false;
    }
}
