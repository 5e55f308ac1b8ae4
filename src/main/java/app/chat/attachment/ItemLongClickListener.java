/*
 * A long press on a chat row tells the controller to select the item at this position. It returns
 * false, so the long click is not consumed.
 */
package app.chat.attachment;

import android.view.View;

public class ItemLongClickListener implements View.OnLongClickListener {
    public final ChatAttachment owner;
    public final int position;

    public ItemLongClickListener(ChatAttachment owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        owner.callback.toggleSelection(position, true);
        return false;
    }
}
