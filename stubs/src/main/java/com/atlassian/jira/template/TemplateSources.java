package com.atlassian.jira.template;

/** Stand-in for the host's TemplateSources (the issue-tracker host is served by no registry). */
public class TemplateSources {
}
