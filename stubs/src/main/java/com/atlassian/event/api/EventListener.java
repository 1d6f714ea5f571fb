package com.atlassian.event.api;

/** Stand-in for the host's EventListener (the issue-tracker host is served by no registry). */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.METHOD)
public @interface EventListener {
}
