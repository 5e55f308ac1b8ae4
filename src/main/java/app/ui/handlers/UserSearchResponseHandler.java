/*
 * Callback for one page of user search results in MySearchUserList. It turns each entry of the
 * body array into a FavoriteInfo with nick, name and optional avatar id. Each entry is appended to
 * the activity's users unless the search was restarted meanwhile. Then, on the UI thread, it shows
 * the empty state when page 0 returns nothing, hides the keyboard and both progress indicators,
 * and refreshes the adapter.
 */
package app.ui.handlers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiCallback;
import app.model.FavoriteInfo;
import app.model.ProfileInfo;
import app.util.ActivityEvent.NotificationType;
import tv.ip.aulaam.R;
import tv.ip.my.activities.MySearchUserList;

public class UserSearchResponseHandler extends ApiCallback {

    private final MySearchUserList activity;

    public UserSearchResponseHandler(MySearchUserList activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object r, NotificationType type) throws JSONException {
        JSONObject jObject = (JSONObject) r;
        // getJSONArray throws rather than returning null when body is missing or is not an array,
        // so the null test below does not catch that case.
        final JSONArray users = jObject.getJSONArray("body");

        if (users != null) {
            for (int i = 0; i < users.length(); i++) {
                ProfileInfo item;

                try {
                    final JSONObject obj = users.getJSONObject(i);
                    if (obj != null) {
                        item = new FavoriteInfo(obj.getString("nick"));
                        // A missing name falls back to the nick, so every item has a label to
                        // show.
                        item.name = obj.has("name") ? obj.getString("name") : item.nick;
                        if (obj.has("avatar_id")) {
                            item.avatarId = obj.getString("avatar_id");
                        }

                        // Results for a search that was restarted are parsed but dropped, which
                        // keeps a stale response out of the new list.
                        if (!activity.searchRestarted) {
                            activity.users.add(item);
                        }
                    }
                } catch (JSONException e) {
                    // A bad entry, such as one without a nick, is skipped and the rest of the page
                    // still loads.
                    e.printStackTrace();
                }
            }

            Log.d("EARCHLOG","requestUserQuery: onSuccess: response != null");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (users.length() == 0) {
                        Log.d("EARCHLOG","requestUserQuery: onSuccess: length == 0");

                        final float scale = activity.getResources().getDisplayMetrics().density;
                        int padding_in_dp = 16;
                        // Converts 16 dp to pixels; for example, at density 2.0 this gives 32 px
                        // of bottom padding.
                        int padding_in_px = (int) (padding_in_dp * scale);

                        activity.resultsView.setPadding(0,0,0, padding_in_px);
                        // Only page 0 shows the no-results state; an empty later page only gets
                        // the bottom padding.
                        if (activity.page == 0) {
                            Log.d("EARCHLOG","requestUserQuery: onSuccess: length == 0 && page == 0");

                            activity.emptyStateView.setVisibility(View.VISIBLE);
                            activity.emptyStateText.setText(activity.getResources().getString(R.string.search_view_no_result));
                            activity.emptyStateImage.setImageDrawable(activity.getDrawable(R.drawable.ic_error_outline_black_big));
                        }
                    }

                    InputMethodManager inputManager =  (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(
                            activity.searchField.getWindowToken(),
                            0);

                    activity.adapter.notifyDataSetChanged();
                    activity.progressBar.setVisibility(View.GONE);
                    activity.footerProgress.setVisibility(View.GONE);
                }
            });
        }
    }
}
