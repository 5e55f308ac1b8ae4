package tv.ip.my.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.controller.AppController;
import app.ui.handlers.MatchesEmptyPollDialogRunnable;
import app.ui.handlers.MatchesSkipCallback;
import app.ui.handlers.MatchesLikeCallback;
import app.ui.handlers.MatchesRefreshRunnable;
import app.ui.handlers.MatchesResponseHandler;
import tv.ip.aulaam.R;

/**
 * The match poll: the candidates the server offers the user, one at a time, with their index and
 * count. The user skips a candidate or likes it (up to the poll's limit); a like shows the "match!"
 * dialog, then the next one. With no candidate left the empty dialog closes the screen.
 * <p>
 * Started with EXTRA_MATCH_ID, the id of the poll.
 */
public class MatchesActivity extends AppCompatActivity {

    public static final String EXTRA_MATCH_ID = "match_id";

    public AppController appController;
    public AppController controller;

    public View loadingView;
    public View contentView;
    public View errorView;
    public TextView titleTextView;
    public TextView indexTextView;
    public TextView countTextView;
    public ImageView avatarImageView;
    public View matchButton;
    public View limitButton;
    public View skipButton;

    public long matchId;
    /** How many "match!" dialogs the user closed on this screen. */
    public int attemptCount;

    /** The candidates' nicks, in the server's order, with their age and location (JSON array text) when known. */
    public final List<String> matchNicks = new ArrayList<String>();
    public final Map<String, Integer> ages = new HashMap<String, Integer>();
    public final Map<String, String> locations = new HashMap<String, String>();
    /** The nicks the user skipped and liked before this load, as the server keeps them. */
    public final List<String> dislikes = new ArrayList<String>();
    public final List<String> likes = new ArrayList<String>();
    /** The nicks the user liked: the earlier likes and those of this screen. */
    public final List<String> matches = new ArrayList<String>();
    public int matchCount;
    /** How many likes the poll allows. */
    public int maxMatches;

    /** The candidate shown: its index, nick (currentNick and userId), the title line and, once loaded, its name. */
    public int currentIndex;
    public String currentNick = "";
    public String userId;
    public String title;
    public String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);
        appController = AppController.instance;
        controller = appController;
        matchId = getIntent().getLongExtra(EXTRA_MATCH_ID, 0);

        loadingView = findViewById(R.id.matches_loading);
        contentView = findViewById(R.id.matches_content);
        errorView = findViewById(R.id.matches_error);
        titleTextView = findViewById(R.id.matches_title);
        indexTextView = findViewById(R.id.matches_index);
        countTextView = findViewById(R.id.matches_count);
        avatarImageView = findViewById(R.id.matches_avatar);
        matchButton = findViewById(R.id.matches_like);
        limitButton = findViewById(R.id.matches_limit);
        skipButton = findViewById(R.id.matches_skip);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answer(false);
            }
        });
        matchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answer(true);
            }
        });
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPoll();
            }
        });

        loadPoll();
    }

    /** Loads the poll (again), from the loading state. */
    void loadPoll() {
        loadingView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        matchNicks.clear();
        ages.clear();
        locations.clear();
        dislikes.clear();
        likes.clear();
        matches.clear();
        appController.apiClient.loadMatches(matchId, new MatchesResponseHandler(this));
    }

    /** Sends the answer for the candidate shown; a like goes on to the "match!" dialog, a skip to the next one. */
    void answer(boolean like) {
        loadingView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        appController.apiClient.answerMatch(matchId, currentNick, like,
                like ? new MatchesLikeCallback(this) : new MatchesSkipCallback(this));
    }

    /** The screen is finishing or gone: replies that come late change nothing. */
    public boolean isClosing() {
        return isFinishing() || isDestroyed();
    }

    /** Counts the closed "match!" dialog and goes on to the next candidate. */
    public static void setAttemptCount(MatchesActivity a, int count) {
        a.attemptCount = count;
        loadMatchAt(a, a.currentIndex + 1);
    }

    /** Shows the poll just loaded from its first unanswered candidate (answered = how many the user answered). */
    public static void showMatches(MatchesActivity a, int answered) {
        a.matches.addAll(a.likes);
        loadMatchAt(a, answered);
    }

    /** Shows the candidate at this index, or the empty dialog past the last one. */
    public static void loadMatchAt(MatchesActivity a, int index) {
        if (index >= a.matchCount) {
            a.runOnUiThread(new MatchesEmptyPollDialogRunnable(a));
            return;
        }
        a.currentIndex = index;
        a.currentNick = a.matchNicks.get(index);
        a.userId = a.currentNick;
        a.userName = null;
        StringBuilder line = new StringBuilder(a.currentNick);
        if (a.ages.containsKey(a.currentNick)) {
            line.append(", ").append(a.ages.get(a.currentNick));
        }
        String location = a.locations.get(a.currentNick);
        if (location != null) {
            try {
                JSONArray parts = new JSONArray(location);
                for (int i = 0; i < parts.length(); i++) {
                    line.append(i == 0 ? "\n" : ", ").append(parts.optString(i));
                }
            } catch (JSONException e) {
                // MatchesResponseHandler keeps the location as a JSON array's text, so this does not happen.
            }
        }
        a.title = line.toString();
        a.runOnUiThread(new MatchesRefreshRunnable(a));
    }
}
