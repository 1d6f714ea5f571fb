/*
 * JAXB-serialised chart point whose constructors set only the coordinates and the optional radius.
 * Every other field is filled through setters. Equality and hashing use x and y only. toString
 * prints just x, y and r as JSON text.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One chart point {x, y, r}, with the issue details shown in its tooltip. Two points are equal
 * when x and y are equal, so a point at the same place replaces the older one in a set.
 */
@XmlRootElement
public class ChartJSDataSet {

	@XmlElement
	private String x;
	@XmlElement
	private String y;
	@XmlElement
	private String r;
	@XmlElement
	private String key;
	@XmlElement
	private String summary;
	/**
	 * These display fields start as an empty string rather than null, so they serialise as empty
	 * text when never set. Key, summary, issue type and percent have no default.
	 */
	@XmlElement
	private String status = "";
	@XmlElement
	private String statusLozenge = "";
	@XmlElement
	private String issueType;
	@XmlElement
	private String issueTypeName;
	@XmlElement
	private String issueTypeIconUrl = "";
	@XmlElement
	private String priority = "";
	@XmlElement
	private String priorityUrl = "";
	@XmlElement
	private String percent;

	public ChartJSDataSet() {
	}

	public ChartJSDataSet(String x, String y) {
		this.x = x;
		this.y = y;
	}

	public ChartJSDataSet(String x, String y, String r) {
		this.x = x;
		this.y = y;
		this.r = r;
	}

	public String getX() {
		return x;
	}

	public String getY() {
		return y;
	}

	/**
	 * Returns the field r under the name radius. It is null when the object was made with the
	 * two-argument or no-argument constructor.
	 */
	public String getRadius() {
		return r;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusLozenge() {
		return statusLozenge;
	}

	public void setStatusLozenge(String statusLozenge) {
		this.statusLozenge = statusLozenge;
	}

	public String getIssueType() {
		return issueType;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	public String getIssueTypeName() {
		return issueTypeName;
	}

	public void setIssueTypeName(String issueTypeName) {
		this.issueTypeName = issueTypeName;
	}

	public String getIssueTypeIconUrl() {
		return issueTypeIconUrl;
	}

	public void setIssueTypeIconUrl(String issueTypeIconUrl) {
		this.issueTypeIconUrl = issueTypeIconUrl;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getPriorityUrl() {
		return priorityUrl;
	}

	public void setPriorityUrl(String priorityUrl) {
		this.priorityUrl = priorityUrl;
	}

	public String getPercent() {
		return percent;
	}

	public void setPercent(String percent) {
		this.percent = percent;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ChartJSDataSet)) {
			return false;
		}
		ChartJSDataSet other = (ChartJSDataSet) obj;
		// Objects.equals treats two nulls as equal, so all points made with the no-argument
		// constructor match one another.
		return java.util.Objects.equals(x, other.x) && java.util.Objects.equals(y, other.y);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals so hash-based sets stay consistent. For example,
		// ("1","2","5") and ("1","2","9") hash alike and count as one point.
		return java.util.Objects.hash(x, y);
	}

	/**
	 * The point as a chart.js JSON object, for templates that print the data set.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null x or y is printed as the word null inside quotes. For example, new
		// ChartJSDataSet("3", null) gives {"x":"3","y":"null"}.
		sb.append("{\"x\":\"").append(x).append("\",\"y\":\"").append(y).append("\"");
		// r is left out when null, so new ChartJSDataSet("1","2") prints {"x":"1","y":"2"}. The
		// three-argument form with "4" adds ,"r":"4".
		if (r != null) {
			sb.append(",\"r\":\"").append(r).append("\"");
		}
		sb.append("}");
		return sb.toString();
	}
}
