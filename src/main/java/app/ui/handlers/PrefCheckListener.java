/*
 * Checked-change listener that stores a compound button's checked state as a boolean under its key
 * in the private MyIPTVPrefsFile preferences.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import tv.ip.my.activities.MyVideoActivity;

public class PrefCheckListener implements CompoundButton.OnCheckedChangeListener
{
    public final MyVideoActivity activity;
    public final String prefKey;

    public PrefCheckListener(MyVideoActivity activity, String prefKey)
    {
        this.activity = activity;
        this.prefKey = prefKey;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        SharedPreferences prefs = activity.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (isChecked)
        {
            editor.putBoolean(prefKey, true);
        }
        else
        {
            editor.putBoolean(prefKey, false);
        }
        // apply() writes to disk in the background without blocking the UI thread, while the
        // in-memory preferences hold the new value at once.
        editor.apply();
    }
}
