/*
 * Groups a requirement count, a list of requirement ids and requirement coverage beans for a test
 * plan.
 */
package com.zalviria.synapse.bean;

import java.util.List;

public class TestPlanRequirementsBean {

	/**
	 * Set separately rather than counted from requirementIds, so the two agree only if the caller
	 * keeps them in step. Both lists stay null until they are set.
	 */
	private int requirementsCount;
	private List<Long> requirementIds;
	private List<RequirementCoverageDisplayBean> requirementCoverageDisplayBeans;

	public int getRequirementsCount() {
		return requirementsCount;
	}

	public void setRequirementsCount(int requirementsCount) {
		this.requirementsCount = requirementsCount;
	}

	public List<Long> getRequirementIds() {
		return requirementIds;
	}

	public void setRequirementIds(List<Long> requirementIds) {
		this.requirementIds = requirementIds;
	}

	public List<RequirementCoverageDisplayBean>
			getRequirementCoverageDisplayBeans() {
		return requirementCoverageDisplayBeans;
	}

	public void setRequirementCoverageDisplayBeans(
			List<RequirementCoverageDisplayBean>
					requirementCoverageDisplayBeans) {
		this.requirementCoverageDisplayBeans = requirementCoverageDisplayBeans;
	}

}
