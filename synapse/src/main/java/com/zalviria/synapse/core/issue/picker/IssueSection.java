package com.zalviria.synapse.core.issue.picker;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One labelled group of picker results (e.g. history or current search). sub is the "showing x"
 * line under the label, msg the text shown when the section has no issues.
 */
@XmlRootElement
public class IssueSection {

	@XmlElement
	private String id;
	@XmlElement
	private String label;
	@XmlElement
	private String sub;
	@XmlElement
	private String msg;
	@XmlElement
	private List<IssuePickerIssue> issues = new ArrayList<IssuePickerIssue>();

	public IssueSection(String id, String label, String sub, String msg) {
		this.id = id;
		this.label = label;
		this.sub = sub;
		this.msg = msg;
	}

	public void addIssue(IssuePickerIssue issue) {
		issues.add(issue);
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getSub() {
		return sub;
	}

	public String getMsg() {
		return msg;
	}

	public List<IssuePickerIssue> getIssues() {
		return issues;
	}

	@Override
	public String toString() {
		return id + " " + issues;
	}
}
