package com.atlassian.jira.plugin.customfield;

/** Stand-in for the host's CustomFieldTypeModuleDescriptor (the issue-tracker host is served by no registry). */
public interface CustomFieldTypeModuleDescriptor {
}
