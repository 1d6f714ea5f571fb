/*
 * Clone options for a test plan: the inherited issue clone options plus a cycles flag.
 */
package com.zalviria.synapse.bean;

public class TestPlanCloneParamBean extends IssueCloneParamBean {
	private boolean cycles;

	public boolean isCycles() {
		return cycles;
	}

	public void setCycles(boolean cycles) {
		this.cycles = cycles;
	}

}
