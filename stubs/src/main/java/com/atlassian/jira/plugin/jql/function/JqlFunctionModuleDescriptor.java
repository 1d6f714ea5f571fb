package com.atlassian.jira.plugin.jql.function;

/** Stand-in for the host's JqlFunctionModuleDescriptor (the issue-tracker host is served by no registry): a plug-in's jql-function module. */
public interface JqlFunctionModuleDescriptor {
    /** The fname of the module. */
    String getFunctionName();

    /** The list flag of the module. */
    boolean isList();
}
