package com.zalviria.synapse.manager;

import com.zalviria.synapse.bean.JQLBugBean;
import com.zalviria.synapse.bean.JQLTestCycleBean;
import com.zalviria.synapse.bean.TestCycleInputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;

import java.util.List;

public interface JQLTestPlanManager {
	List<TestCycleOutputBean> getCycles(TestCycleInputBean inputBean);

	List<String> getCyclesWithBugs(JQLTestCycleBean inputBean);

	List<String> getBugs(JQLBugBean inputBean);

	/**
	 * The bug count is compared using an operator string and an int count. Results come back as
	 * strings, not ids.
	 */
	List<String> getTestPlanOfBugCount(String operator, int count);

	List<String> getTestCasesOfStatus(String testPlanId, String testCycleName, String status);
}
