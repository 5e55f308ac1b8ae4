/*
 * Raw Comparator over CallInfo entries; each argument is cast to CallInfo.
 */
package app.ui.handlers;

import java.util.Comparator;

import app.model.CallInfo;
import tv.ip.my.activities.MyVideoActivity;

public class RecentContactComparator implements Comparator {
    public RecentContactComparator(MyVideoActivity activity) {

    }

    // Newest timestamp first, ties by name ignoring case
    public int compare(Object a, Object b)
    {
        CallInfo o1 = (CallInfo) a;
        CallInfo o2 = (CallInfo) b;

        // Example: timestamps 200 and 100 return -1, so the entry with 200 sorts first.
        if ( o1.timestamp < o2.timestamp )
            return 1;
        else if ( o1.timestamp > o2.timestamp )
            return -1;
        else
            return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
    }
}
