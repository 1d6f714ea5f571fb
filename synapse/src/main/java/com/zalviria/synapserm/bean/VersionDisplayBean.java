/*
 * Extends the version view with the versioned Issue, which callers set separately.
 */
package com.zalviria.synapserm.bean;

import com.atlassian.jira.issue.Issue;

public class VersionDisplayBean extends VersionBean {
    
    Issue versionedIssue;

	public VersionDisplayBean(VersionBean versionBean) {
		// Shares only the wrapped record, so the source bean's baseline, date, display-name and
		// baselines fields start null here.
		super(versionBean.versionAO);
		
	}	

	public Issue getVersionedIssue() {
		return versionedIssue;
	}

	public void setVersionedIssue(Issue versionedIssue) {
		this.versionedIssue = versionedIssue;
	}
    
	    
}
