package tv.ip.my.activities;

import android.os.Bundle;
import android.widget.TextView;

import app.model.ClassItem;
import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/**
 * A class's screen, opened from the classes tab with EXTRA_CHANNEL. For now it shows the class's
 * title; the classes issue completes it (tabs, transmission, topics, ...).
 */
public class ClassesActivity extends BaseActivity {

    public String channelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_text);
        channelId = getIntent().getStringExtra("EXTRA_CHANNEL");
        String title = channelId;
        for (ClassItem item : controller.contactsManager.rooms) {
            if (item.channelId.equals(channelId)) {
                title = item.title;
            }
        }
        setTitle(title);
        ((TextView) findViewById(R.id.simple_text)).setText(title);
    }
}
