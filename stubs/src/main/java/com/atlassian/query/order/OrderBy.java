// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.query.order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the host's OrderBy (the issue-tracker host is served by no registry): the sorts of an ORDER BY, first one first. */
public class OrderBy {
    public static final OrderBy NO_ORDER = new OrderBy(Collections.<SearchSort>emptyList());

    private final List<SearchSort> searchSorts;

    public OrderBy(SearchSort... searchSorts) {
        this(Arrays.asList(searchSorts));
    }

    public OrderBy(List<SearchSort> searchSorts) {
        this.searchSorts = Collections.unmodifiableList(new ArrayList<SearchSort>(searchSorts));
    }

    public List<SearchSort> getSearchSorts() {
        return searchSorts;
    }

    @Override
    public String toString() {
        return searchSorts.isEmpty() ? "" : "ORDER BY " + searchSorts.stream().map(SearchSort::toString).collect(Collectors.joining(", "));
    }
}
