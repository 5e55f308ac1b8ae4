package tv.ip.my.activities;

import android.os.Bundle;
import android.widget.TextView;

import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/**
 * A group's or broadcast list's profile; opened without a group it starts a new one
 * (EXTRA_IS_BROADCAST for a broadcast list). The groups issue completes it (members, saving, ...).
 */
public class MyGroupProfileActivity extends BaseActivity {

    public boolean isBroadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_text);
        isBroadcast = getIntent().getBooleanExtra("EXTRA_IS_BROADCAST", false);
        setTitle(isBroadcast ? R.string.new_broadcast : R.string.new_group);
        ((TextView) findViewById(R.id.simple_text)).setText(isBroadcast ? R.string.new_broadcast : R.string.new_group);
    }
}
