/*
 * Builds the incoming-call screen from the "EXTRA_USER" extra: the nick shows at once, then the
 * server is asked for the caller's info, with the callback holding this activity. Answer passes
 * the activity to controller.answerCall and decline calls controller.endCall; both close the
 * screen. Whenever the calling state changes, the connection listener closes the screen once the
 * caller is no longer in controller.callUsers.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.handlers.IncomingCallCallback;
import platform.client.common.activities.BaseActivity;
import platform.client.common.control.ConnectionListener;
import tv.ip.aulaam.R;

/**
 * A call ringing here (AppController.onCallPacket): the caller's name and avatar from the server
 * (IncomingCallCallback), to answer or decline. It goes when the caller gives up.
 */
public class MyIncomingCallActivity extends BaseActivity {

    /** The caller. */
    public static class IncomingCall {
        public String userId;
        public String name;
        public String avatar;

        /** The caller's name, else the nick. */
        public CharSequence getDisplayName() {
            // An empty name counts as missing: name "" with userId "u1" shows "u1".
            return name == null || name.isEmpty() ? userId : name;
        }
    }

    public final IncomingCall call = new IncomingCall();
    public TextView nameText;
    public ImageView avatarImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        // The audio or video title is chosen once, from controller.callAudioOnly as it stands when
        // the screen opens.
        setTitle(controller.callAudioOnly ? R.string.audio_call : R.string.video_call);
        call.userId = getIntent().getStringExtra("EXTRA_USER");
        nameText = findViewById(R.id.incoming_call_name);
        avatarImage = findViewById(R.id.incoming_call_avatar);
        // Nothing has come from the server yet, so name is still null and this shows the nick.
        nameText.setText(call.getDisplayName());
        findViewById(R.id.incoming_call_answer).setOnClickListener(v -> {
            controller.answerCall(this);
            finish();
        });
        findViewById(R.id.incoming_call_decline).setOnClickListener(v -> {
            controller.endCall();
            finish();
        });
        // Runs last, after call.userId and both views are set.
        controller.apiClient.loadUserInfo(call.userId, new IncomingCallCallback(this));
    }

    @Override
    public ConnectionListener createConnectionListener() {
        return new ConnectionListener(this) {
            @Override
            public void onCallingChanged(boolean calling) {
                // Any change of calling state triggers this check.
                if (!controller.callUsers.contains(call.userId)) {
                    finish();
                }
            }
        };
    }
}
