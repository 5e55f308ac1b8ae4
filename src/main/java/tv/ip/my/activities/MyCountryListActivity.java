/*
 * Lists every ISO country code as a country name in Brazilian Portuguese, sorted by
 * CountryNameComparator, and returns the one tapped. The ArrayAdapter shows each CountryItem
 * through its toString, which is the name. onCountrySelected takes the tapped item, puts its code
 * and name in the result and closes the screen.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.ui.handlers.CountryItemClickListener;
import app.ui.handlers.CountryNameComparator;
import tv.ip.aulaam.R;

/**
 * Picks a country: the list of countries by their Portuguese names, sorted with accents set aside;
 * the one tapped is the result (EXTRA_COUNTRY_CODE, the ISO code, and EXTRA_COUNTRY_NAME).
 */
public class MyCountryListActivity extends AppCompatActivity {

    public static final String EXTRA_COUNTRY_CODE = "country_code";
    public static final String EXTRA_COUNTRY_NAME = "country_name";

    /**
     * One row of the list: the two-letter ISO code and its display name.
     */
    public static class CountryItem {
        public final String code;
        public final String name;

        public CountryItem(String code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public ArrayAdapter<CountryItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_country_list);

        final Locale portuguese = new Locale("pt", "BR");
        final List<CountryItem> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            // A locale with an empty language and only a country gives that country's name in
            // Portuguese; for example, "BR" gives "Brasil".
            countries.add(new CountryItem(code, new Locale("", code).getDisplayCountry(portuguese)));
        }
        Collections.sort(countries, new CountryNameComparator(this));

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countries);
        final ListView list = findViewById(R.id.country_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new CountryItemClickListener(this));
    }

    public void onCountrySelected(Object item) {
        // The cast needs an item from this adapter; anything else throws ClassCastException.
        final CountryItem country = (CountryItem) item;
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_COUNTRY_CODE, country.code).putExtra(EXTRA_COUNTRY_NAME, country.name));
        finish();
    }
}
