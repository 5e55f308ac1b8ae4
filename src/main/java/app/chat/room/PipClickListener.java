/*
 * Handles a tap on one row's pip radio in FocusSetupFragment, choosing which row is
 * picture-in-picture. All pip radios are cleared first. A tap on a row other than the current pip
 * selects it and checks its checkbox, while a tap on the current pip leaves none selected. A row
 * cannot stay both main and pip, so if it was main, that choice is cleared.
 */
package app.chat.room;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import shared.util.text.format.StringUtils;

public class PipClickListener implements View.OnClickListener {
  public final int index;
  public final RadioButton pipRadio;

  public final FocusSetupFragment owner;

  public PipClickListener(FocusSetupFragment owner, int index, RadioButton pipRadio) {
    this.owner = owner;
    this.index = index;
    this.pipRadio = pipRadio;
  }

  @Override
  public void onClick(View v) {
    for (RadioButton b : this.owner.pipButtons) {
      b.setChecked(false);
    }
    // Example: with pipIndex 2, tapping row 2 clears all and sets -1, while tapping row 3 checks
    // row 3 and sets pipIndex to 3.
    if (this.index != this.owner.pipIndex) {
      this.pipRadio.setChecked(true);
      this.owner.checkBoxes.get(this.index).setChecked(true);
      this.owner.pipIndex = this.index;
    } else {
      this.owner.pipIndex = -1;
    }
    if (this.owner.mainIndex == this.index) {
      this.owner.mainButtons.get(this.index).setChecked(false);
      this.owner.mainIndex = -1;
    }
    Log.d("WFLOG",
        StringUtils.newBuilder("Pip: ")
            .append(this.owner.selectedItems.get(this.index).name)
            .append(", idx:")
            .append(this.index)
            .append(", size:")
            .append(this.owner.selectedItems.size())
            .toString());
  }
}
