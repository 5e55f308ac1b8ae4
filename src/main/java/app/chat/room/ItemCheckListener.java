/*
 * Keeps one row of FocusSetupFragment's selection list in step with its checkbox. The owner's
 * selectedItems, mainButtons and pipButtons lists are read at the same index, so they must stay
 * parallel. Unchecking a row also clears its main and pip radios, and resets mainIndex or pipIndex
 * to -1 when either points at it.
 */
package app.chat.room;

import android.util.Log;
import android.widget.CompoundButton;

public class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
  public final int index;

  public final FocusSetupFragment owner;

  public ItemCheckListener(FocusSetupFragment owner, int index) {
    this.owner = owner;
    this.index = index;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    this.owner.selectedItems.get(this.index).selected = isChecked;
    // Checking a row leaves the radios and both indices untouched.
    if (!isChecked) {
      this.owner.mainButtons.get(this.index).setChecked(false);
      this.owner.pipButtons.get(this.index).setChecked(false);
      if (this.owner.mainIndex == this.index) {
        this.owner.mainIndex = -1;
      }
      if (this.owner.pipIndex == this.index) {
        this.owner.pipIndex = -1;
      }
    }
    Log.d("WFLOG",
        new StringBuilder()
            .append(this.owner.selectedItems.get(this.index).name)
            .append(", idx:")
            .append(this.index)
            .append(", size:")
            .append(this.owner.selectedItems.size())
            .toString());
  }
}
