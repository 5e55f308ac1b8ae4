/*
 * Builds a form in code with one text field and a button. A name that is not empty after trimming
 * is passed to BaseActivity's enterChannel, and then the screen closes.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import platform.client.common.activities.BaseActivity;
import tv.ip.aulaam.R;

/** Opens a live channel of the name the user types (a video conference room). */
public class MyCreateChannelActivity extends BaseActivity {

    public EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.create_channel);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels: at density 2.0 the padding is 32 px, and the cast drops any
        // fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        nameInput = new EditText(this);
        nameInput.setHint(R.string.channel_name);
        nameInput.setSingleLine(true);
        layout.addView(nameInput);
        Button create = new Button(this);
        create.setText(R.string.create_channel);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                // A blank or spaces-only name does nothing and keeps the screen open.
                if (!name.isEmpty()) {
                    enterChannel(name);
                    // finish runs right after enterChannel, so going back does not return to this
                    // form.
                    finish();
                }
            }
        });
        layout.addView(create);
        setContentView(layout);
    }
}
