/*
 * A tap on the selection overlay flips the selection: an item that is already selected is
 * deselected, and any other item is selected.
 */
package app.chat.attachment;

import android.view.View;

public class SelectOnClickListener implements View.OnClickListener {
    public final ChatAttachment owner;
    public final int position;

    public SelectOnClickListener(ChatAttachment owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        if (owner.callback.isSelected(owner.message)) {
            owner.callback.toggleSelection(position, false);
        } else {
            owner.callback.toggleSelection(position, true);
        }
    }
}
