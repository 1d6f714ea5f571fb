package com.atlassian.jira.util.json;

/** Stand-in for the host's JSONObject (the issue-tracker host is served by no registry). */
public class JSONObject {
}
