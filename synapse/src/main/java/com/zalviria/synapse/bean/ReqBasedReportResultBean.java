/*
 * Mutable holder for report request values: a JQL string, a from date and a to date, a plan key, a
 * plan id, a cycle id and an export image string. It has getters and setters only, with no
 * validation.
 */
package com.zalviria.synapse.bean;

public class ReqBasedReportResultBean {

	private String jql;
	/**
	 * Dates are stored as strings, so no format is checked or parsed here.
	 */
	private String fromDate;
	private String toDate;
	private String planKey;
	private Integer planId;
	/**
	 * planId is an Integer while cycleId is a Long; callers must supply and read the matching
	 * numeric type for each.
	 */
	private Long cycleId;
	private String exportImage;
	
	public String getJql() {
		return jql;
	}
	public void setJql(String jql) {
		this.jql = jql;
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
	public String getPlanKey() {
		return planKey;
	}
	public void setPlanKey(String planKey) {
		this.planKey = planKey;
	}
	public Integer getPlanId() {
		return planId;
	}
	public void setPlanId(Integer planId) {
		this.planId = planId;
	}
	public Long getCycleId() {
		return cycleId;
	}
	public void setCycleId(Long cycleId) {
		this.cycleId = cycleId;
	}
	public String getExportImage() {
		return exportImage;
	}
	public void setExportImage(String exportImage) {
		this.exportImage = exportImage;
	}
}
