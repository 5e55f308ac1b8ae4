package app.chat.room;

import android.view.View;
import android.widget.RadioButton;

/**
 * Makes item index the single main choice, or clears the choice when it is already main (the twin
 * of PipClickListener).
 */
public class FocusMainClickListener implements View.OnClickListener {
  public final int index;
  public final RadioButton mainRadio;

  public final FocusSetupFragment owner;

  public FocusMainClickListener(FocusSetupFragment owner, int index, RadioButton mainRadio) {
    this.owner = owner;
    this.index = index;
    this.mainRadio = mainRadio;
  }

  @Override
  public void onClick(View v) {
    for (RadioButton b : this.owner.mainButtons) {
      b.setChecked(false);
    }
    if (this.index != this.owner.mainIndex) {
      this.mainRadio.setChecked(true);
      // A main item is always also selected.
      this.owner.checkBoxes.get(this.index).setChecked(true);
      this.owner.mainIndex = this.index;
    } else {
      this.owner.mainIndex = -1;
    }
    // An item cannot remain pip once its main radio is clicked.
    if (this.owner.pipIndex == this.index) {
      this.owner.pipButtons.get(this.index).setChecked(false);
      this.owner.pipIndex = -1;
    }
  }
}
