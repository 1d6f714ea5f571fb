package com.atlassian.velocity;

/** Stand-in for the host's VelocityManager (the issue-tracker host is served by no registry). */
public interface VelocityManager {
}
