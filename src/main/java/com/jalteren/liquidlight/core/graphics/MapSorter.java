/*
 * Returns a new LinkedHashMap holding the entries in ascending value order. Collections.sort is
 * stable, so entries with equal values keep the input map's iteration order.
 */
package com.jalteren.liquidlight.core.graphics;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MapSorter {
    public static Map sortByValue(Map map) {
        List list = new LinkedList(map.entrySet());
        Collections.sort(list, new EntryValueComparator());
        LinkedHashMap result = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            result.put(entry.getKey(), (Comparable) entry.getValue());
        }
        return result;
    }

}
