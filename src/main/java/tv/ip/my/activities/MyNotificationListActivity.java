/*
 * Reads every row of my_invite into display strings, then marks every row read, then shows the
 * strings. The reading has to come first, so that this visit still shows which invites were
 * unread.
 */
package tv.ip.my.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.chat.client.db.ApiHelper;
import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/**
 * The notifications: the invites received (my_invite), unread ones first. Opening the list marks
 * them read, so the main screen's notification icon goes back to the plain one.
 */
public class MyNotificationListActivity extends BaseActivity {

    public final List<String> invites = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        setTitle(R.string.notifications);
        // is_read 0 sorts before 1, so unread invites come first, each group ordered by id.
        Cursor cursor = ApiHelper.instance.getReadableDatabase().rawQuery(
                "SELECT id, is_read FROM my_invite ORDER BY is_read, id", null);
        try {
            while (cursor.moveToNext()) {
                // Column 1 is is_read, which picks the string; column 0, the id, is formatted into
                // it.
                invites.add(getString(cursor.getInt(1) == 0 ? R.string.invite_unread : R.string.invite_read, cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        // Runs after the cursor is closed, so the list built above keeps the earlier read state.
        ApiHelper.instance.getWritableDatabase().execSQL("UPDATE my_invite SET is_read = 1 WHERE is_read = 0");
        ListView list = findViewById(R.id.list_view);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, invites));
        // The empty view is switched by hand here.
        findViewById(R.id.empty_list_view).setVisibility(invites.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
