/*
 * Holds one chart row describing an issue point, with axis values, key, summary, status, type,
 * priority, percent and context path, and serialises it by hand in toString. The output wraps all
 * fields in a rowItem object and writes each value as a quoted string escaped through Commons Lang
 * escapeJson. Status, priority, icon URL, priority URL and lozenge default to empty strings, and
 * the other fields start as null.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * {"xValue":"Feb/17","yValue":"4400","key":"AS-21","summary":"Develop login
 * unit test cases","status":"Done","issueType":"Sub-task","issueTypeName":"Sub-task","priority":"Critical","percent":"21.1"
 * }
 * 
 *
 */

@XmlRootElement
public class ChartJSRowItem {

	@XmlElement
	private String xValue;
	@XmlElement
	private String yValue;
	@XmlElement
	private String key;
	@XmlElement
	private String summary;
	/**
	 * Defaults to empty, unlike key or summary, so an unset status serialises as an empty quoted
	 * string rather than as null.
	 */
	@XmlElement
	private String status = "";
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
	private String statusLozenge = "";
	/**
	 * Kept as text, for example 21.1, and emitted in quotes rather than as a JSON number.
	 */
	@XmlElement
	private String percent;
	@XmlElement
	private String contextPath;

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

	/**
	 * Builds {"rowItem":{...}} with every field quoted, so yValue 4400 is emitted as the string
	 * "4400". escapeJson returns null for null input, and string concatenation turns that into the
	 * quoted text null, for example "key":"null".
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("{\"").append("rowItem").append("\":{")
		.append("\"xValue\":\"" + escape(xValue) + "\"")
		.append(",\"yValue\":\"" + escape(yValue) + "\"")
		.append(",\"key\":\"" + escape(key) + "\"")
		.append(",\"summary\":\"" + escape(summary) + "\"")
		.append(",\"status\":\"" + escape(status) + "\"")
		.append(",\"statusLozenge\":\"" + escape(statusLozenge) + "\"")
		.append(",\"issueType\":\"" + escape(issueType) + "\"")
		.append(",\"issueTypeName\":\"" + escape(issueTypeName) + "\"")
		.append(",\"issueTypeIconUrl\":\"" + escape(issueTypeIconUrl) + "\"")
		.append(",\"priority\":\""+ escape(priority) + "\"")
		.append(",\"priorityUrl\":\""+ escape(priorityUrl) + "\"")
		.append(",\"percent\":\""	+ escape(percent) + "\"")
		.append(",\"contextPath\":\""	+ escape(contextPath) + "\"")
		.append("}}");
		return sb.toString();
	}

	/**
	 * Escapes quotes, backslashes and control characters, so a summary that contains a double
	 * quote or a newline cannot end the JSON string literal early.
	 */
	private static String escape(String value) {
		return StringEscapeUtils.escapeJson(value);
	}

	public String getIssueTypeIconUrl() {
		return issueTypeIconUrl;
	}

	public void setIssueTypeIconUrl(String issueTypeIconUrl) {
		this.issueTypeIconUrl = issueTypeIconUrl;
	}

	public String getPriorityUrl() {
		return priorityUrl;
	}

	public void setPriorityUrl(String priorityUrl) {
		this.priorityUrl = priorityUrl;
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

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getPercent() {
		return percent;
	}

	public void setPercent(String percent) {
		this.percent = percent;
	}

	/**
	 * The lowercase x after get and set matches the field name xValue, and setxValue follows the
	 * same form.
	 */
	public String getxValue() {
		return xValue;
	}

	public void setxValue(String xValue) {
		this.xValue = xValue;
	}

	public String getyValue() {
		return yValue;
	}

	public void setyValue(String yValue) {
		this.yValue = yValue;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getIssueTypeName() {
		return issueTypeName;
	}

	public void setIssueTypeName(String issueTypeName) {
		this.issueTypeName = issueTypeName;
	}



}
