package com.atlassian.query.order;

/** Stand-in for the host's SearchSort (the issue-tracker host is served by no registry): one "field [ASC|DESC]" of an ORDER BY. */
public class SearchSort {
    private final String field;
    private final SortOrder order;

    public SearchSort(String field, SortOrder order) {
        this.field = field;
        this.order = order;
    }

    public String getField() {
        return field;
    }

    /** The order given, or null when the JQL named none. */
    public SortOrder getSortOrder() {
        return order;
    }

    @Override
    public String toString() {
        return (field.matches("[A-Za-z0-9_.]+") ? field : "\"" + field + "\"") + (order == null ? "" : " " + order);
    }
}
