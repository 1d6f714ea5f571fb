/*
 * Declares a single clone operation taking an IssueCloneParamBean and returning a String.
 */
package com.zalviria.synapse.service;

import com.zalviria.synapse.bean.IssueCloneParamBean;

public interface SynapseIssueCloneService {
	public String clone(IssueCloneParamBean cloneParam);
}
