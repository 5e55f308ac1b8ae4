/*
 * Sorts country items by name, ignoring case. The names are first put in NFD form, which splits an
 * accented letter into its base letter plus a combining mark.
 */
package app.ui.handlers;

import java.text.Normalizer;
import java.util.Comparator;

import app.util.Logger;
import tv.ip.my.activities.MyCountryListActivity;

public class CountryNameComparator implements Comparator {
    public int compare(Object obj1, Object obj2) {
        int compare;
        MyCountryListActivity.CountryItem countryItem1 = (MyCountryListActivity.CountryItem) obj1;
        MyCountryListActivity.CountryItem countryItem2 = (MyCountryListActivity.CountryItem) obj2;
        try {
            String normalize = Normalizer.normalize(countryItem1.name, Normalizer.Form.NFD);
            String normalize2 = Normalizer.normalize(countryItem2.name, Normalizer.Form.NFD);
            // Example: NFD turns "Österreich" into "O" followed by a combining diaeresis, so it
            // sorts among the O names instead of after Z.
            compare = normalize.toLowerCase().compareTo(normalize2.toLowerCase());
        } catch (Exception e) {
            // If normalization throws, the error is logged and the raw names are compared in
            // lowercase instead.
            Logger.e(e);
            compare = countryItem1.name.toLowerCase().compareTo(countryItem2.name.toLowerCase());
        }
        return compare;
    }

    public CountryNameComparator (MyCountryListActivity activity) {
    }
}
