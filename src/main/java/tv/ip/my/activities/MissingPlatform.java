package tv.ip.my.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import tv.ip.aulaam.R;

/**
 * Says that this device lacks the platform the app needs (the engine reports MyHeartJni.b == 1);
 * the main screen opens it instead of itself. The only way on is to close it.
 */
public class MissingPlatform extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_platform);
        findViewById(R.id.missing_platform_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
