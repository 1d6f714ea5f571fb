/*
 * Exposes an ActiveJobs record through four read-only getters, each of which reads the wrapped
 * record when called. No setter exists, so values change only through the record itself.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.ActiveJobs;

public class ActiveJobOutputBean {

	private ActiveJobs activeJobs;

	/**
	 * The record is not checked for null, so a null argument makes every later getter throw
	 * NullPointerException.
	 */
	public ActiveJobOutputBean(ActiveJobs activeJobs) {
		this.activeJobs = activeJobs;
	}

	public String getKey() {
		return activeJobs.getKey();
	}

	public String getValue() {
		return activeJobs.getValue();
	}

	public String getUrl() {
		return activeJobs.getURL();
	}

	public String getFilePath() {
		return activeJobs.getFilePath();
	}

}
