/*
 * Orders class items by descending priority and breaks ties by name, comparing both names after
 * lowercasing them.
 */
package app.ui.handlers;

import java.util.Comparator;

import app.model.ClassItem;
import tv.ip.my.activities.ClassesActivity;

public class ItemSortComparator implements Comparator {

    public ItemSortComparator(ClassesActivity ignoredActivity) { }

    @Override
    public int compare(Object o1, Object o2) {
        ClassItem first = (ClassItem) o1;
        ClassItem second = (ClassItem) o2;
        // Example: priorities 5 and 2 give -1, so the item with 5 sorts first. With equal
        // priorities "alpha" precedes "Beta", because both compare in lower case.
        long firstPriority = first.priority;
        long secondPriority = second.priority;
        // Higher priority first, then by name ignoring case
        return firstPriority < secondPriority ? 1 : firstPriority > secondPriority ? -1 : first.name.toLowerCase().compareTo(second.name.toLowerCase());
    }
}
