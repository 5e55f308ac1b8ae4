/*
 * Orders CallInfo entries so pinned ones come first, then highlighted ones, then the rest by name,
 * ignoring case.
 */
package app.ui.handlers;

import java.util.Comparator;

import app.model.CallInfo;
import tv.ip.my.activities.ClassesActivity;

public class ClassesMemberComparator implements Comparator {
    public int compare(Object obj1, Object obj2) {
        CallInfo callInfo1 = (CallInfo) obj1;
        CallInfo callInfo2 = (CallInfo) obj2;

        if (callInfo1.pinned && !callInfo2.pinned) {
            return -1;
        }

        if (callInfo2.pinned && !callInfo1.pinned) {
            return 1;
        }

        if (callInfo1.highlighted && !callInfo2.highlighted) {
            return -1;
        }

        if (callInfo2.highlighted && !callInfo1.highlighted) {
            return 1;
        }

        // This is reached only when both entries have the same pinned and highlighted flags. For
        // example, "bob" sorts before "Carol" because both names are lowercased first.
        return callInfo1.name.toLowerCase().compareTo(callInfo2.name.toLowerCase());
    }

    public ClassesMemberComparator (ClassesActivity activity) {
    }
}
