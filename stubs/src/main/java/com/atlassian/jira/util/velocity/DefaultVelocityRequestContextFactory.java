package com.atlassian.jira.util.velocity;

/** Stand-in for the host's DefaultVelocityRequestContextFactory (the issue-tracker host is served by no registry). */
public class DefaultVelocityRequestContextFactory {
}
