// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util.collect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host's MapBuilder (the issue-tracker host is served by no registry): fills a map entry by entry. */
public class MapBuilder<K, V> {
    private final Map<K, V> map = new LinkedHashMap<K, V>();

    public static <K, V> MapBuilder<K, V> newBuilder() {
        return new MapBuilder<K, V>();
    }

    public MapBuilder<K, V> add(K key, V value) {
        map.put(key, value);
        return this;
    }

    /** The entries added, unchangeable. */
    public Map<K, V> toMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<K, V>(map));
    }
}
