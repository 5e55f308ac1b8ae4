package tv.ip.my.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.chat.client.db.ApiHelper;
import app.controller.ApiCallback;
import app.controller.AppController;
import app.model.FavoriteInfo;
import app.util.ActivityEvent.NotificationType;
import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/**
 * A list of the users known to this device (my_user): EXTRA_TYPE 0 the followers, 1 the users
 * followed (both brought up to date from the server when not picking), any other all of them.
 * With ACTION_CHOSE a tap picks one user and returns its "nick" and "name"; with
 * ACTION_CHOSE_MULTIPLE the user ticks several and confirms, which returns "users", a JSON array
 * of their nicks.
 */
public class MyUserListActivity extends BaseActivity {

    public final List<FavoriteInfo> users = new ArrayList<>();
    public int type;
    public boolean choose;
    public boolean chooseMultiple;
    public ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        Intent intent = getIntent();
        type = intent.getIntExtra("EXTRA_TYPE", 1);
        choose = intent.getBooleanExtra("ACTION_CHOSE", false);
        chooseMultiple = intent.getBooleanExtra("ACTION_CHOSE_MULTIPLE", false);
        setTitle(type == 0 ? R.string.followers : type == 1 ? R.string.following : R.string.people);

        listView = findViewById(R.id.list_view);
        if (chooseMultiple) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            Button confirm = findViewById(R.id.btn_confirm);
            confirm.setVisibility(View.VISIBLE);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray nicks = new JSONArray();
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    for (int i = 0; i < users.size(); i++) {
                        if (checked.get(i)) {
                            nicks.put(users.get(i).nick);
                        }
                    }
                    if (nicks.length() > 0) {
                        setResult(RESULT_OK, new Intent().putExtra("users", nicks.toString()));
                        finish();
                    }
                }
            });
        } else {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (choose) {
                        FavoriteInfo user = users.get(position);
                        setResult(RESULT_OK, new Intent().putExtra("nick", user.nick).putExtra("name", user.getName()));
                        finish();
                    }
                }
            });
        }
        load();
        // The followers and the users followed come from the server; a list being picked from is not reloaded under the user's ticks.
        if (type < 2 && !choose && !chooseMultiple) {
            controller.apiClient.loadRelations(type == 0, new ApiCallback() {
                @Override
                public void onSuccess(Object result, NotificationType kind) throws JSONException {
                    AppController.storeRelations(type == 0 ? "follower" : "following", ((JSONObject) result).getJSONArray("body"));
                    load();
                }
            });
        }
    }

    /** Lists the users of this type from the local store. */
    void load() {
        String where = type == 0 ? " WHERE follower = 1" : type == 1 ? " WHERE following = 1" : "";
        Cursor cursor = ApiHelper.instance.getReadableDatabase().rawQuery("SELECT * FROM my_user" + where + " ORDER BY nick", null);
        users.clear();
        List<String> labels = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                FavoriteInfo user = FavoriteInfo.fromCursor(cursor);
                users.add(user);
                boolean named = user.getName() != null && !user.getName().isEmpty();
                labels.add(named ? user.getName() + " (" + user.nick + ")" : user.nick);
            }
        } finally {
            cursor.close();
        }
        listView.setAdapter(new ArrayAdapter<>(this, chooseMultiple ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1, labels));
        findViewById(R.id.empty_list_view).setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
