package tv.ip.my.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.chat.client.db.ApiHelper;
import tv.ip.aulaam.R;

/**
 * The terms of use. Accepting stores the accepted version (the "revision" extra, else the app's
 * terms_version) as accepted_terms_version and answers RESULT_OK; declining answers
 * RESULT_DECLINED, upon which the login screen closes the app.
 */
public class MyAcceptTerms extends AppCompatActivity {

    public static final int RESULT_DECLINED = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_accept_terms);

        final String revision = getIntent().getStringExtra("revision");
        final TextView text = findViewById(R.id.terms_text);
        text.setText(Html.fromHtml(getString(R.string.terms_of_use_text)));

        findViewById(R.id.terms_accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiHelper.instance.putString("accepted_terms_version", revision != null ? revision : getString(R.string.terms_version));
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.terms_decline_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_DECLINED);
                finish();
            }
        });
    }
}
