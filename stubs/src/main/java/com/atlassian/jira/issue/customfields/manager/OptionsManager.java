// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/** Stand-in for the host's OptionsManager (the issue-tracker host is served by no registry). */
public interface OptionsManager {
    Options getOptions(FieldConfig fieldConfig);
    Option createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value);
}
