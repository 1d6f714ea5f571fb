package com.atlassian.jira.mail;

/** Stand-in for the host's Email (the issue-tracker host is served by no registry). */
public class Email {
}
