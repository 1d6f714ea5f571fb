// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

/** Stand-in for the host's JqlQueryParser (the issue-tracker host is served by no registry). */
public interface JqlQueryParser {
    /** Parses JQL text into a Query; blank text gives a query with no where clause. */
    Query parseQuery(String jqlQuery) throws JqlParseException;
}
