/*
 * Holds SynapseIssueBean rows in the order addDisplayIssue appends them; getSynapseIssues returns
 * that live list, not a copy.
 */
package com.zalviria.synapse.core.column.config;

import java.util.ArrayList;
import java.util.Collection;

public class SynapseIssuesDisplayBean {

	private Collection<SynapseIssueBean> synapseIssues = new ArrayList<SynapseIssueBean>();
	
	public SynapseIssuesDisplayBean() {
		
	}

	public void addDisplayIssue(SynapseIssueBean synapseIssueBean) {
		synapseIssues.add(synapseIssueBean);
	}

	public Collection<SynapseIssueBean> getSynapseIssues() {
		return synapseIssues;
	}
	
}
