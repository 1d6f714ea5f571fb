package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Id, key and summary of an issue; resolution is true when the issue has any resolution.
 */
@XmlRootElement
public class IssueWrapperBean {

	@XmlElement
	private Long id;
	@XmlElement
	private String key;
	@XmlElement
	private String summary;
	@XmlElement
	private boolean resolution;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public boolean isResolution() {
		return resolution;
	}

	public void setResolution(boolean resolution) {
		this.resolution = resolution;
	}
}
