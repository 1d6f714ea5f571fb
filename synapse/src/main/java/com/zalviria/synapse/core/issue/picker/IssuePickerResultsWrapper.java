/*
 * Collects the picker's result sections in the order addSection receives them, for JAXB to bind.
 * getSections returns the live list, and toString prints it, e.g. a section "history" holding
 * ABC-1 gives "[history [ABC-1]]".
 */
package com.zalviria.synapse.core.issue.picker;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The picker's answer: its sections in the order they were added.
 */
@XmlRootElement
public class IssuePickerResultsWrapper {

	@XmlElement
	private List<IssueSection> sections = new ArrayList<IssueSection>();

	public void addSection(IssueSection section) {
		sections.add(section);
	}

	public List<IssueSection> getSections() {
		return sections;
	}

	@Override
	public String toString() {
		return String.valueOf(sections);
	}
}
