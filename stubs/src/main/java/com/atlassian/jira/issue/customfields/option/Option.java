// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

/** Stand-in for the host's Option (the issue-tracker host is served by no registry). */
public interface Option {
    Long getOptionId();
    String getValue();
    List<Option> getChildOptions();
}
