/*
 * Pairs a plan's cycle list with a map from cycle name to that cycle's runs. Both fields are JAXB
 * elements, so they serialize together as one object.
 */
package com.zalviria.synapse.rest.pub;

import com.zalviria.synapse.bean.TestRunOutputBean;
import java.util.List;
import java.util.Map;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The non-draft cycles of a test plan and the runs of each, keyed by cycle name.
 */
@XmlRootElement
public class TestPlanRestBean {

	@XmlElement
	private List<TestCycleRestBean> testCycles;
	/**
	 * The map is keyed by cycle name, not id, so two cycles with the same name would share a
	 * single entry.
	 */
	@XmlElement
	private Map<String, List<TestRunOutputBean>> cycleWithRuns;

	public List<TestCycleRestBean> getTestCycles() {
		return testCycles;
	}

	public void setTestCycles(List<TestCycleRestBean> testCycles) {
		this.testCycles = testCycles;
	}

	public Map<String, List<TestRunOutputBean>> getCycleWithRuns() {
		return cycleWithRuns;
	}

	public void setCycleWithRuns(Map<String, List<TestRunOutputBean>> cycleWithRuns) {
		this.cycleWithRuns = cycleWithRuns;
	}
}
