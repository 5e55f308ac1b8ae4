/*
 * Shows every line of AppLog in one monospaced text view, each line followed by a newline, in the
 * order AppLog.getLines returns them.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.widget.TextView;

import platform.client.common.activities.BaseActivity;
import platform.client.common.util.AppLog;
import tv.ip.aulaam.R;

/** The app's log (AppLog), oldest line first. */
public class LogActivity extends BaseActivity {

    public TextView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_text);
        setTitle(R.string.log);
        logView = findViewById(R.id.simple_text);
        logView.setTypeface(android.graphics.Typeface.MONOSPACE);
        // The text is built once in onCreate, so lines logged later appear only when the screen is
        // opened again.
        StringBuilder text = new StringBuilder();
        for (String line : AppLog.getLines()) {
            text.append(line).append('\n');
        }
        logView.setText(text);
    }
}
