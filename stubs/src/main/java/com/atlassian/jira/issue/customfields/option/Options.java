// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

/** Stand-in for the host's Options (the issue-tracker host is served by no registry): the top-level options of a field configuration. */
public interface Options extends List<Option> {
}
