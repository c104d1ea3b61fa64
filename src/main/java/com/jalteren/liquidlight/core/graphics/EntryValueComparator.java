/*
 * Orders map entries by the natural order of their values, so values must be mutually Comparable,
 * else ClassCastException.
 */
package com.jalteren.liquidlight.core.graphics;

import java.util.Comparator;
import java.util.Map;

class EntryValueComparator implements Comparator {
    public int compareValues(Map.Entry entry, Map.Entry other) {
        return ((Comparable) entry.getValue()).compareTo(other.getValue());
    }


    @Override
    public int compare(Object first, Object second) {
        return compareValues((Map.Entry) first, (Map.Entry) second);
    }
}
