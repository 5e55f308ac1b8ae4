/*
 * Runs a paged user search: submitting the field resets the state and asks the server for page 0,
 * and each reply goes to a UserSearchResponseHandler bound to this activity. The users list is
 * shared by the adapter, the row-click listener and the paging check. requestedCount and
 * users.size() together decide when the scroll listener may ask for another page.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model.ProfileInfo;
import app.ui.handlers.UserSearchResponseHandler;
import app.util.ActivityEvent.NotificationType;
import platform.client.common.activities.BaseActivity;
import platform.client.common.fragments.TabListFragment;
import tv.ip.aulaam.R;

/**
 * Searches the server's users by nick or name, a page at a time (the next page loads when the
 * list is scrolled to its end); a tap opens a private chat with the user. Typing a new query
 * drops the replies still coming for the old one (searchRestarted) until it is submitted.
 */
public class MySearchUserList extends BaseActivity {

    public final List<ProfileInfo> users = new ArrayList<>();
    public int page;
    public boolean searchRestarted;
    public String query = "";
    /** How many users there were when the last page was asked for. */
    public int requestedCount;

    public EditText searchField;
    public ListView resultsView;
    public ArrayAdapter<ProfileInfo> adapter;
    public View progressBar;
    public View footerProgress;
    public View emptyStateView;
    public TextView emptyStateText;
    public ImageView emptyStateImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user_list);
        setTitle(R.string.search_people);
        searchField = findViewById(R.id.search_field);
        resultsView = findViewById(R.id.list_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyStateView = findViewById(R.id.empty_state);
        emptyStateText = findViewById(R.id.empty_state_text);
        emptyStateImage = findViewById(R.id.empty_state_image);
        // The footer is inflated against the list, so it gets the list's layout params without
        // being attached. It is added as not selectable, so taps on it never reach the item-click
        // listener. It is added before setAdapter, as older Android versions require.
        footerProgress = LayoutInflater.from(this).inflate(R.layout.list_footer_progress, resultsView, false);
        resultsView.addFooterView(footerProgress, null, false);
        footerProgress.setVisibility(View.GONE);

        adapter = new ArrayAdapter<ProfileInfo>(this, R.layout.person_list_row, users) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ProfileInfo user = getItem(position);
                // Each row's avatar is fetched from a URL the config builds from the user's nick.
                return TabListFragment.bindRow(convertView, parent, user.name, user.nick, Uri.parse(controller.config.buildAvatarUrl(user.nick)));
            }
        };
        resultsView.setAdapter(adapter);
        resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MySearchUserList.this, MyPrivateMessageActivity.class);
                // The position indexes users directly, which holds because the only extra row is
                // the footer, and it sits after every user.
                intent.putExtra("EXTRA_TARGET_USER", users.get(position).nick);
                startActivity(intent);
            }
        });
        resultsView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // A page is asked for only once users has outgrown the count taken at the last
                // request. For example, page 0 brings 20 users; scrolling to the end (total is 21
                // with the footer) makes page 1 and sets requestedCount to 20. Later scroll events
                // then ask nothing until page 1 adds rows. If a page adds none, paging stops.
                if (!query.isEmpty() && !users.isEmpty() && first + visible >= total && users.size() > requestedCount) {
                    page++;
                    footerProgress.setVisibility(View.VISIBLE);
                    request();
                }
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This is set on every change of the text, before the new query is submitted.
                searchRestarted = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the keyboard's search and done keys submit, and returning true consumes the
                // action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    search(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    /** Starts a new search from its first page. */
    public void search(String text) {
        query = text;
        // Old rows are cleared and the adapter told before the new request, so stale results never
        // show under the new query.
        users.clear();
        adapter.notifyDataSetChanged();
        page = 0;
        // requestedCount is set to 0 so that the first reply's rows make paging possible.
        requestedCount = 0;
        searchRestarted = false;
        emptyStateView.setVisibility(View.GONE);
        // An empty query only clears the list and asks nothing; the scroll check's empty-query
        // test keeps paging off as well.
        if (query.isEmpty()) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        request();
    }

    void request() {
        // The count is taken before the call, so the scroll check waits for this page's rows.
        requestedCount = users.size();
        controller.apiClient.searchUsers(query, page, new UserSearchResponseHandler(this) {
            @Override
            public void onError(Object result, NotificationType type) {
                // Both spinners are hidden on failure. page keeps its advanced value and
                // requestedCount still equals the list size, so scrolling asks nothing more until
                // a new search.
                progressBar.setVisibility(View.GONE);
                footerProgress.setVisibility(View.GONE);
            }
        });
    }
}
