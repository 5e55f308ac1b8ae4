/*
 * Shows a server-issued web sign-in code. requestCode runs once in onCreate and again on each
 * button press, and done restores the screen after either answer.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiCallback;
import app.controller.ApiRequest;
import app.util.ActivityEvent.NotificationType;
import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/** Web access: a code from the server that signs the user in on the web, and the page to type it in; another code on request. */
public class WebAccessActivity extends BaseActivity {

    public TextView messageView;
    Button button;
    View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the shared profile-action layout, which has one text, one progress view and one
        // button.
        setContentView(R.layout.activity_profile_action);
        setTitle(R.string.web_access);
        messageView = findViewById(R.id.action_text);
        progress = findViewById(R.id.action_progress);
        button = findViewById(R.id.action_btn);
        button.setText(R.string.web_access_new_code);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        requestCode();
    }

    /**
     * Shows the progress and disables the button before the call, so a press while a request is
     * pending starts nothing. Both callback paths call done to undo this.
     */
    void requestCode() {
        progress.setVisibility(View.VISIBLE);
        button.setEnabled(false);
        controller.apiClient.requestWebAccess(new ApiCallback() {
            @Override
            public void onSuccess(Object result, NotificationType type) throws JSONException {
                JSONObject body = ((JSONObject) result).getJSONObject("body");
                // The message string takes the URL and then the code as its two arguments; a body
                // missing either key throws JSONException from onSuccess before done runs.
                messageView.setText(getString(R.string.web_access_message, body.getString("url"), body.getString("code")));
                done();
            }

            @Override
            public void onFailure(ApiRequest request, Object result, NotificationType type) {
                // done runs before the error handling, so the button is usable again whatever
                // handleResponse does; null is passed as its last argument.
                done();
                controller.handleResponse(request, type, null);
            }
        });
    }

    void done() {
        progress.setVisibility(View.GONE);
        button.setEnabled(true);
    }
}
