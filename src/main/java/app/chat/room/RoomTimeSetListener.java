/*
 * Time-picker callback that stores the chosen hour and minute on its TimeSettingsFragment, joins
 * them with the owner's date into a timestamp, ticks the owner's checkbox and applies the value.
 */
package app.chat.room;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

public class RoomTimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final TimeSettingsFragment owner;

    public RoomTimeSetListener(TimeSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        owner.hour = hour;
        owner.minute = minute;
        Calendar calendar = Calendar.getInstance();
        calendar.set(owner.year, owner.month, owner.day, owner.hour, owner.minute, 0);
        // Dividing and then multiplying by 1000 drops the milliseconds that Calendar.getInstance
        // kept; for example, 1,234 becomes 1,000.
        long timestamp = calendar.getTimeInMillis() / 1000;
        timestamp *= 1000;
        owner.timestamp = timestamp;
        owner.checkBox.setChecked(true);
        TimeSettingsFragment.applyTimestamp(owner, timestamp);
    }
}
