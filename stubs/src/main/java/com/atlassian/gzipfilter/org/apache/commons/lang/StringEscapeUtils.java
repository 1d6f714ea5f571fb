package com.atlassian.gzipfilter.org.apache.commons.lang;

/** Stand-in for the host's StringEscapeUtils (the issue-tracker host is served by no registry): the host's copy of commons-lang's. */
public class StringEscapeUtils {

	public static String escapeHtml(String text) {
		return org.apache.commons.lang.StringEscapeUtils.escapeHtml(text);
	}
}
