/*
 * Raw Comparator over CallInfo entries; both arguments are cast to CallInfo, so sorting any other
 * element type throws ClassCastException.
 */
package app.ui.handlers;

import java.util.Comparator;

import app.model.CallInfo;
import tv.ip.my.activities.MyVideoActivity;

public class ContactNameComparator implements Comparator {
    public ContactNameComparator(MyVideoActivity activity) {

    }

    // Favorites first, then online entries, then by name ignoring case
    public int compare(Object a, Object b)
    {
        CallInfo o1 = (CallInfo) a;
        CallInfo o2 = (CallInfo) b;

        if (o1.favorite && !o2.favorite) return -1;
        if (!o1.favorite && o2.favorite) return 1;

        if (o1.online && !o2.online) return -1;
        if (!o1.online && o2.online) return 1;

        // Example: with equal flags, "bob" and "Alice" compare as "bob" against "alice", so Alice
        // sorts first.
        return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
    }
}
