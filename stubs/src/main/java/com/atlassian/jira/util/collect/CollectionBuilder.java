// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util.collect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the host's CollectionBuilder (the issue-tracker host is served by no registry): collects elements in order. */
public class CollectionBuilder<T> {
    private final List<T> elements = new ArrayList<T>();

    public static <T> CollectionBuilder<T> newBuilder() {
        return new CollectionBuilder<T>();
    }

    public CollectionBuilder<T> add(T element) {
        elements.add(element);
        return this;
    }

    /** The elements added, in order, unchangeable. */
    public List<T> asList() {
        return Collections.unmodifiableList(new ArrayList<T>(elements));
    }
}
