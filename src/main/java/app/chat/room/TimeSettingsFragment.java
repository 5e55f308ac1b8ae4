/*
 * Builds a plain row with a read-only check box and a tappable time label, both seeded from the
 * current date and time. Tapping the label opens a date dialog, and choosing a date opens a time
 * dialog whose result goes to RoomTimeSetListener with this fragment; applyTimestamp writes a time
 * into the label.
 */
package app.chat.room;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import tv.ip.aulaam.R;

/**
 * A room's time: the user picks a date and then a time (RoomTimeSetListener); the box is ticked
 * once a time is set and the time is shown. timestamp is the time picked (ms), 0 before.
 */
public class TimeSettingsFragment extends Fragment {

    /**
     * The values the pickers open at; month is zero-based as in Calendar, so March is 2, which
     * DatePickerDialog also uses.
     */
    public int year, month, day, hour, minute;
    public long timestamp;
    public CompoundButton checkBox;
    public TextView timeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view resets these to now, so an earlier chosen date does not survive
        // re-creating the view.
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        day = now.get(Calendar.DAY_OF_MONTH);
        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);
        LinearLayout view = new LinearLayout(getContext());
        checkBox = new CheckBox(getContext());
        checkBox.setText(R.string.room_time_label);
        // Disabled, so tapping it does not change its checked state.
        checkBox.setEnabled(false);
        timeView = new TextView(getContext());
        // setPadding takes pixels, not dp.
        timeView.setPadding(24, 24, 24, 24);
        timeView.setText("--");
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });
        view.addView(checkBox);
        view.addView(timeView);
        return view;
    }

    /** The date first; its choice opens the time. */
    void pickDate() {
        new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int y, int m, int d) {
                year = y;
                month = m;
                day = d;
                // Opens at the stored hour and minute in 24-hour form; the chosen date stays in
                // the fields above.
                new TimePickerDialog(requireContext(), new RoomTimeSetListener(TimeSettingsFragment.this), hour, minute, true).show();
            }
        }, year, month, day).show();
    }

    /** Shows the time picked. */
    public static void applyTimestamp(TimeSettingsFragment owner, long timestamp) {
        // Uses the default locale's short date and time styles and the default time zone.
        owner.timeView.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(timestamp)));
    }
}
