package com.atlassian.jira.util.json;

/** Stand-in for the host's JSONArray (the issue-tracker host is served by no registry). */
public class JSONArray {
}
