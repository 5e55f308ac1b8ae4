/*
 * Shows the user's extra-life count and lets them ask for one more. onCreate loads the profile,
 * and the button asks for a new life. Both replies go to the same callback, which shows the
 * "lives" number from the reply's body and enables the button again. A 409 reply gets its own
 * short message, and other failures are left to the controller.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.util.ActivityEvent.NotificationType;
import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/** The user's extra lives, as the server counts them, and the button that takes the day's one. */
public class GetExtraLifeActivity extends BaseActivity {

    public TextView livesView;
    Button button;
    View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_action);
        setTitle(R.string.extra_life);
        livesView = findViewById(R.id.action_text);
        progress = findViewById(R.id.action_progress);
        button = findViewById(R.id.action_btn);
        button.setText(R.string.extra_life_get);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until a reply arrives, so taps cannot pile up
                // requests; both callback branches enable it again.
                button.setEnabled(false);
                controller.apiClient.requestExtraLife(livesCallback);
            }
        });
        controller.apiClient.loadProfile(livesCallback);
    }

    /** Shows the count of a reply (the profile's, or the one after a new life). */
    final ApiCallback livesCallback = new ApiCallback() {
        @Override
        public void onSuccess(Object result, NotificationType type) throws JSONException {
            // Throws JSONException when the body or its "lives" number is missing, before any view
            // is touched.
            JSONObject body = ((JSONObject) result).getJSONObject("body");
            livesView.setText(getString(R.string.extra_life_count, body.getInt("lives")));
            progress.setVisibility(View.GONE);
            button.setEnabled(true);
        }

        @Override
        public void onFailure(ApiRequest request, Object result, NotificationType type) {
            progress.setVisibility(View.GONE);
            button.setEnabled(true);
            // Status 409 gets the extra_life_taken message; any other failing status goes to the
            // controller's general handling.
            if (request.statusCode == 409) {
                Toast.makeText(GetExtraLifeActivity.this, R.string.extra_life_taken, Toast.LENGTH_SHORT).show();
            } else {
                controller.handleResponse(request, type, null);
            }
        }
    };
}
