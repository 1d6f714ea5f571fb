// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.history;

import java.sql.Timestamp;
import java.util.Objects;

/** Stand-in for the host's ChangeItemBean (the issue-tracker host is served by no registry): one changed field of an issue. */
public class ChangeItemBean {
    private final String fieldType;
    private final String field;
    private final String from;
    private final String fromString;
    private final String to;
    private final String toString;
    private final Timestamp created;

    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to, String toString) {
        this(fieldType, field, from, fromString, to, toString, new Timestamp(System.currentTimeMillis()));
    }

    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to, String toString, Timestamp created) {
        this.fieldType = fieldType;
        this.field = field;
        this.from = from;
        this.fromString = fromString;
        this.to = to;
        this.toString = toString;
        this.created = created;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getField() {
        return field;
    }

    public String getFrom() {
        return from;
    }

    public String getFromString() {
        return fromString;
    }

    public String getTo() {
        return to;
    }

    public String getToString() {
        return toString;
    }

    public Timestamp getCreated() {
        return created;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChangeItemBean)) {
            return false;
        }
        ChangeItemBean b = (ChangeItemBean) o;
        return Objects.equals(fieldType, b.fieldType) && Objects.equals(field, b.field) && Objects.equals(from, b.from)
                && Objects.equals(fromString, b.fromString) && Objects.equals(to, b.to) && Objects.equals(toString, b.toString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldType, field, from, fromString, to, toString);
    }

    @Override
    public String toString() {
        return "ChangeItemBean[" + fieldType + ":" + field + " " + fromString + " -> " + toString + " @" + created + "]";
    }
}
