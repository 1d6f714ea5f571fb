/*
 * Declares the single hook a subclass implements to act on a servlet request and response for a
 * named issue type.
 */
package com.zalviria.synapse.core.issue.filter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public abstract class SynapseCreateIssueFilter {

	public abstract void doSynapseFilter(ServletRequest request, ServletResponse response, String issueTypeName);
	
}
