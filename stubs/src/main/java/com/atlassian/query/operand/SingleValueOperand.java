// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.query.operand;

import java.util.Objects;

/** Stand-in for the host's SingleValueOperand (the issue-tracker host is served by no registry): one string or number value. */
public final class SingleValueOperand implements Operand {
    public static final String OPERAND_NAME = "SingleValueOperand";

    private final String stringValue;
    private final Long longValue;

    public SingleValueOperand(String stringValue) {
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public SingleValueOperand(Long longValue) {
        this.stringValue = null;
        this.longValue = longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public String getName() {
        return OPERAND_NAME;
    }

    public String getDisplayString() {
        return longValue != null ? longValue.toString() : quote(stringValue);
    }

    /** Quotes a JQL value unless it is a plain word. */
    static String quote(String value) {
        if (value == null) {
            return "\"\"";
        }
        if (value.matches("[A-Za-z0-9_.@-]+") && !value.equalsIgnoreCase("empty") && !value.equalsIgnoreCase("null")
                && !value.equalsIgnoreCase("and") && !value.equalsIgnoreCase("or") && !value.equalsIgnoreCase("not")
                && !value.equalsIgnoreCase("in") && !value.equalsIgnoreCase("is")) {
            return value;
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SingleValueOperand && Objects.equals(stringValue, ((SingleValueOperand) o).stringValue)
                && Objects.equals(longValue, ((SingleValueOperand) o).longValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stringValue, longValue);
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
