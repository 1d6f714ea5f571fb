package com.atlassian.gzipfilter.org.apache.commons.lang;

/** Stand-in for the host's StringEscapeUtils (the issue-tracker host is served by no registry). */
public class StringEscapeUtils {
}
