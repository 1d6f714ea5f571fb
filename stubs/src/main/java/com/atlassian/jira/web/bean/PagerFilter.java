package com.atlassian.jira.web.bean;

/** Stand-in for the host's PagerFilter (the issue-tracker host is served by no registry): which page of a result list to return. */
public class PagerFilter<T> {

	private int start;
	private int max;

	public PagerFilter(int start, int max) {
		this.start = Math.max(0, start);
		this.max = max;
	}

	/** All results (max of -1). */
	public static PagerFilter getUnlimitedFilter() {
		return new PagerFilter(0, -1);
	}

	/** The page of {@code max} results holding the result at {@code index}. */
	public static PagerFilter newPageAlignedFilter(int index, int max) {
		int start = max > 0 ? (Math.max(0, index) / max) * max : 0;
		return new PagerFilter(start, max);
	}

	public int getStart() {
		return start;
	}

	/** Results a page, -1 for no limit. */
	public int getMax() {
		return max;
	}

	/** The index after the page's last result. */
	public int getEnd() {
		return max < 0 ? Integer.MAX_VALUE : start + max;
	}
}
