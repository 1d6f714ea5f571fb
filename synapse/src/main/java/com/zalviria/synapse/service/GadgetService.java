package com.zalviria.synapse.service;

import com.zalviria.synapse.bean.ExecutionBurndownData;
import com.zalviria.synapse.bean.TestPlanGadgetBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;

import java.util.List;

/**
 * Supplies the data for dashboard gadgets: plans per project, cycle burndown, and open runs.
 */
public interface GadgetService { 
	
	public List<TestPlanGadgetBean> getTestPlans(String projectKey);
	
	/**
	 * The cycle id is Integer, while requirement and test case ids elsewhere are Long.
	 */
	public ExecutionBurndownData getTestCaseBurndownData(Integer cycleId, Integer idealTcExec) throws InvalidDataException;

	public List<TestRunOutputBean> getMyOpenRuns();
}
