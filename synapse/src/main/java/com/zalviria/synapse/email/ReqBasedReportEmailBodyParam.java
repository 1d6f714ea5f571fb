/*
 * A plain mutable holder for the inputs of a requirement-based report e-mail body; each setter
 * stores its value as given, with no checks, and every field stays null until it is set.
 */
package com.zalviria.synapse.email;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Settings parsed from a requirement-based report subscription filter. user is the filter owner.
 */
public class ReqBasedReportEmailBodyParam extends EmailBodyParam {

	private String projectKey;
	private String planKey;
	/**
	 * Boxed, so it can stay null when no cycle is set.
	 */
	private Integer cycleId;
	/**
	 * Both date bounds are kept as unparsed strings; this class neither parses them nor checks
	 * their format.
	 */
	private String fromDate;
	private String toDate;
	/**
	 * Stored exactly as given; nothing here validates or runs the query.
	 */
	private String jql;
	private ApplicationUser user;

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getPlanKey() {
		return planKey;
	}

	public void setPlanKey(String planKey) {
		this.planKey = planKey;
	}

	public Integer getCycleId() {
		return cycleId;
	}

	public void setCycleId(Integer cycleId) {
		this.cycleId = cycleId;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}

	public ApplicationUser getUser() {
		return user;
	}

	public void setUser(ApplicationUser user) {
		this.user = user;
	}
}
