/*
 * Looks up the tapped row's country in the activity's adapter by position and hands it to the
 * activity's onCountrySelected.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.AdapterView;

import tv.ip.my.activities.MyCountryListActivity;

public class CountryItemClickListener implements AdapterView.OnItemClickListener {
    public final MyCountryListActivity activity;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        activity.onCountrySelected(activity.adapter.getItem(pos));
    }

    public CountryItemClickListener (MyCountryListActivity activity) {
		this.activity = activity;
    }
}
