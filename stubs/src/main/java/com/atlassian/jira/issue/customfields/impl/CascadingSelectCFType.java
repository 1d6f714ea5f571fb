// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Map;

/**
 * Stand-in for the host's CascadingSelectCFType (the issue-tracker host is served by no registry).
 * The value maps the null key to the parent option and "1" to the child option.
 */
public abstract class CascadingSelectCFType extends AbstractCustomFieldType<Map<String, Option>, Option> {
}
