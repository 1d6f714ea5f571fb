/*
 * Sorts Jira issues by key, comparing the number after the last dash numerically within one
 * project.
 */
package com.zalviria.synapse.util.comparator;

import com.atlassian.jira.issue.Issue;

import java.util.Comparator;

/**
 * Orders issues by key: project key, then issue number as a number (ABC-2 before ABC-10).
 */
public class IssueComparator implements Comparator<Issue> {

	@Override
	public int compare(Issue o1, Issue o2) {
		String key1 = o1.getKey();
		String key2 = o2.getKey();
		int dash1 = key1.lastIndexOf('-');
		int dash2 = key2.lastIndexOf('-');
		// Unless both keys contain a dash, whole-key string order is used.
		if (dash1 < 0 || dash2 < 0) {
			return key1.compareTo(key2);
		}
		int byProject = key1.substring(0, dash1).compareTo(key2.substring(0, dash2));
		if (byProject != 0) {
			return byProject;
		}
		try {
			// ABC-2 vs ABC-10: same project, then 2 < 10. A non-numeric or overflowing number
			// falls back to string order.
			return Long.compare(Long.parseLong(key1.substring(dash1 + 1)), Long.parseLong(key2.substring(dash2 + 1)));
		} catch (NumberFormatException e) {
			return key1.compareTo(key2);
		}
	}

}
