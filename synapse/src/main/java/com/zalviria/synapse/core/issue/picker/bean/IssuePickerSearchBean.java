/*
 * Carries the parameters of an issue picker search as a JAXB-annotated bean. It has six string
 * fields, each marked as an XML element and exposed through a plain getter and setter pair.
 * Nothing is validated or defaulted, so any field may be null.
 */
package com.zalviria.synapse.core.issue.picker.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * As a JAXB root element, the bean can be marshalled or unmarshalled as a whole document, with the
 * element name derived from the class name.
 */
@XmlRootElement
public class IssuePickerSearchBean {

	@XmlElement
	private String searchIssueType;
	@XmlElement
	private String query;
	@XmlElement
	private String currentIssueKey;
	@XmlElement
	private String serviceName;
	@XmlElement
	private String runRStepId;
	@XmlElement
	private String searchType;
	
	public String getSearchIssueType() {
		return searchIssueType;
	}
	public void setSearchIssueType(String searchIssueType) {
		this.searchIssueType = searchIssueType;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public String getCurrentIssueKey() {
		return currentIssueKey;
	}
	public void setCurrentIssueKey(String currentIssueKey) {
		this.currentIssueKey = currentIssueKey;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getRunRStepId() {
		return runRStepId;
	}
	public void setRunRStepId(String runRStepId) {
		this.runRStepId = runRStepId;
	}
	public String getSearchType() {
		return searchType;
	}
	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}
	
	
	
}
