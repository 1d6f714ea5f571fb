package com.zalviria.synapse.core.issue.picker;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One issue offered by the picker. keyHtml and summary are HTML-encoded with the matched terms
 * in bold; key and summaryText are the plain values.
 */
@XmlRootElement
public class IssuePickerIssue {

	@XmlElement
	private String key;
	@XmlElement
	private String keyHtml;
	@XmlElement
	private String img;
	@XmlElement
	private String summary;
	@XmlElement
	private String summaryText;

	public IssuePickerIssue(String key, String keyHtml, String img, String summary, String summaryText) {
		this.key = key;
		this.keyHtml = keyHtml;
		this.img = img;
		this.summary = summary;
		this.summaryText = summaryText;
	}

	public String getKey() {
		return key;
	}

	public String getKeyHtml() {
		return keyHtml;
	}

	public String getImg() {
		return img;
	}

	public String getSummary() {
		return summary;
	}

	public String getSummaryText() {
		return summaryText;
	}

	@Override
	public String toString() {
		return key;
	}
}
