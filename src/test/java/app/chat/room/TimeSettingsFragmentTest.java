package app.chat.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The room's time: a date, then a time, gives a whole-second time that the box and the label show. */
@RunWith(RobolectricTestRunner.class)
public class TimeSettingsFragmentTest {

    @Test
    public void pickingADateAndATimeSetsTheRoomsTime() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TimeSettingsFragment f = new TimeSettingsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        f.timeView.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2030, 4, 17);
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(2030, 4, 17, 14, 30, 0);
        assertEquals(expected.getTimeInMillis(), f.timestamp);
        assertTrue(f.checkBox.isChecked());
        assertTrue(f.timeView.getText().toString().contains("30"));
    }
}
