// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.query.clause;

import java.util.List;

/** Stand-in helper for the host's query text (the issue-tracker host is served by no registry): renders clauses as JQL. */
final class JqlText {
    private JqlText() {
    }

    static String field(String name) {
        return name.matches("[A-Za-z0-9_.]+") ? name : "\"" + name.replace("\"", "\\\"") + "\"";
    }

    /** Joins children with the keyword, putting parentheses round a child that binds looser. */
    static String join(List<Clause> clauses, String keyword, int precedence) {
        StringBuilder text = new StringBuilder();
        for (Clause clause : clauses) {
            if (text.length() > 0) {
                text.append(' ').append(keyword).append(' ');
            }
            text.append(wrap(clause, precedence));
        }
        return text.toString();
    }

    static String wrap(Clause clause, int precedence) {
        return precedence(clause) < precedence ? "(" + clause + ")" : clause.toString();
    }

    private static int precedence(Clause clause) {
        if (clause instanceof OrClause) {
            return 1;
        }
        if (clause instanceof AndClause) {
            return 2;
        }
        return clause instanceof NotClause ? 3 : 4;
    }
}
