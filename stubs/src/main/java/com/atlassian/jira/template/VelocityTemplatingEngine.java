package com.atlassian.jira.template;

/** Stand-in for the host's VelocityTemplatingEngine (the issue-tracker host is served by no registry). */
public interface VelocityTemplatingEngine {
}
