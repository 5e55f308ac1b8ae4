/*
 * Opens a yes/cancel dialog for the delete or clear item of one conversation row, built from the
 * label the fragment chose. The positive button hands off to ConfirmDeleteClickListener, which
 * reads this listener's fields.
 */
package app.chat.room;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import app.chat.client.model.Conversation;

public class ConversationMenuClickListener implements MenuItem.OnMenuItemClickListener {

    public final Conversation conversation;
    public final String label;
    public final ConversationListFragment fragment;

    public ConversationMenuClickListener(final ConversationListFragment fragment, final String label, final Conversation conversation) {
        this.fragment = fragment;
        this.label = label;
        this.conversation = conversation;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The label appears as given in the title and lower-cased in the message and button; e.g.
        // Limpar gives "Limpar Conversa" and "Sim, limpar!".
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(label + " Conversa")
                .setMessage("Deseja realmente " + label.toLowerCase() + " a conversa selecionada?")
                .setPositiveButton("Sim, " + label.toLowerCase() + "!",
                        new ConfirmDeleteClickListener(this))

                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })
                .show();

        // Returning false leaves the click unconsumed; the dialog does the work.
        return false;
    }

}
