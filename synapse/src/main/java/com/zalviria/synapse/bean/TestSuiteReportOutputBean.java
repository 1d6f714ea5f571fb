/*
 * Collects the result of a test suite report: the root suite bean, the runs grouped by cycle, and
 * a set of distinct cycles supplied by the caller.
 */
package com.zalviria.synapse.bean;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TestSuiteReportOutputBean {
	
	private TestSuiteOutputBean 							rootTestSuite;
	/**
	 * The linked types keep cycles in the order they were first added and runs in their order of
	 * addition; the map starts empty rather than null.
	 */
	private Map<TestCycleDisplayBean, Set<TestRunOutputBean>> cycleRunMap = new LinkedHashMap<TestCycleDisplayBean, Set<TestRunOutputBean>>();
	private Set<TestCycleOutputBean> 						uniqueCycles;
	
	public TestSuiteOutputBean getRootTestSuite() {
		return rootTestSuite;
	}
	public void setRootTestSuite(TestSuiteOutputBean rootTestSuite) {
		this.rootTestSuite = rootTestSuite;
	}
	/**
	 * Returns the live map, so changes made through it affect this bean.
	 */
	public Map<TestCycleDisplayBean, Set<TestRunOutputBean>> getCycleRunMap() {
		return cycleRunMap;
	}
	
	/**
	 * Creates the run set for a cycle on first use. A run equal to one already stored for that
	 * cycle is not added again, and grouping relies on the cycle bean's equals and hashCode.
	 */
	public void addTestRun(TestCycleDisplayBean testCycle, TestRunOutputBean testRun) {
		Set<TestRunOutputBean> runs = cycleRunMap.get(testCycle);
		if(runs == null) {
			runs = new LinkedHashSet<TestRunOutputBean>();
			cycleRunMap.put(testCycle, runs);
		}
		runs.add(testRun);
	}
	
	public Set<TestCycleOutputBean> getUniqueCycles() {
		return uniqueCycles;
	}
	public void setUniqueCycles(Set<TestCycleOutputBean> uniqueCycles) {
		this.uniqueCycles = uniqueCycles;
	}

}
