package com.atlassian.jira.web.bean;

/** Stand-in for the host's PagerFilter (the issue-tracker host is served by no registry). */
public class PagerFilter {
}
