/*
 * Wraps a test run for display, adding fields that callers set (last-run defects, rendered
 * description, latest status, synapse issue data) and values computed on first request. Labels and
 * components are read from the run's test case issue and cached. The previous and next run ids are
 * found by building a TestCycleDisplayBean for the run's cycle and finding this run's ID in its
 * list of runs. Iterations are delegated to the inherited getTestRunIterations.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.label.Label;
import com.zalviria.synapse.core.column.config.SynapseIssueBean;
import com.zalviria.synapse.enums.TestRunStatusEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A display bean for test run.
 *
 */
@XmlRootElement
public class TestRunDisplayBean extends TestRunOutputBean {
	private List<Issue> lastRunDefects;
	private String renderedDescription;
	private Set<Label> labels;
	private Collection<ProjectComponent> components;
	private String latestStatus;
	@XmlElement
	private Integer prevRunId;
	@XmlElement
	private Integer nextRunId;
	private SynapseIssueBean synapseIssueBean;

	/**
	 * Only the given bean's testRun goes to the superclass constructor; every field declared here
	 * starts null.
	 */
	public TestRunDisplayBean(TestRunOutputBean testRunBean) {
		super(testRunBean.testRun);
	}

	/**
	 * @return the lastRunDefects
	 */
	public List<Issue> getLastRunDefects() {
		return lastRunDefects;
	}

	/**
	 * @param lastRunDefects the lastRunDefects to set
	 */
	public void setLastRunDefects(List<Issue> lastRunDefects) {
		this.lastRunDefects = lastRunDefects;
	}

	/**
	 * @return the renderedDescription
	 */
	public String getRenderedDescription() {
		return renderedDescription;
	}

	/**
	 * @param renderedDescription the renderedDescription to set
	 */
	public void setRenderedDescription(String renderedDescription) {
		this.renderedDescription = renderedDescription;
	}

	/**
	 * @return the labels
	 */
	public Set<Label> getLabels() {
		// The value is cached only once it is non-null, so a missing test case, or null labels,
		// means the issue is checked again on the next call.
		if(labels == null) {
			Issue testCase = getTestCase();
			if(testCase != null) {
				labels = testCase.getLabels();
			}
		}
		return labels;
	}
	
	/**
	 * @return the components
	 */
	public Collection<ProjectComponent> getComponents() {
		if(components == null) {
			Issue testCase = getTestCase();
			if(testCase != null) {
				components = testCase.getComponents();
			}
		}
		return components;
	}

	public String getLatestStatus() {
		return latestStatus;
	}

	/**
	 * @return latest status key
	 */
	public String getLatestStatusKey() {
		// When getEnum finds no match, the raw stored string is returned unchanged, so callers
		// always get a non-null key unless latestStatus itself is null.
		TestRunStatusEnum status = TestRunStatusEnum.getEnum(latestStatus);
		if(status != null) {
			return status.getKey();
		}
		return latestStatus;
	}

	/**
	 * @return latest status enum
	 */
	public TestRunStatusEnum getLatestStatusEnum() {
		// Gives the same result as getEnum alone: null when latestStatus matches no enum value.
		TestRunStatusEnum status = TestRunStatusEnum.getEnum(latestStatus);
		if(status != null) {
			return status;
		}
		return null;
	}

	public void setLatestStatus(String latestStatus) {
		this.latestStatus = latestStatus;
	}
	
    public Integer getPrevRunId() {
    	// Example: cycle run ids [5, 8, 12] with this run at 8 gives index 1, so the result is 5.
    	// At index 0, or when absent (-1), the value stays null and the list is rebuilt on every
    	// call.
    	if(prevRunId == null) {
        	List<Integer> runIdList = getRunIds(getCycle());
        	if(runIdList != null && runIdList.size() > 0) {
        		int currentIndex = runIdList.indexOf(testRun.getID());
        		if(currentIndex > 0) {
        			prevRunId = runIdList.get(currentIndex-1);
        		}
        	}
    	}
    	return prevRunId;
    }

    public Integer getNextRunId() {
    	if(nextRunId == null) {
        	List<Integer> runIdList = getRunIds(getCycle());
        	if(runIdList != null && runIdList.size() > 0) {
        		int currentIndex = runIdList.indexOf(testRun.getID());
        		// Example: with [5, 8, 12], run 8 gives 12. The last run (index 2) or an absent
        		// run leaves null.
        		if(currentIndex >= 0 && currentIndex < runIdList.size()-1) {
        			nextRunId = runIdList.get(currentIndex+1);
        		}
        	}
    	}
    	return nextRunId;
    }


	/**
	 * A new TestCycleDisplayBean is built on each call. The IDs keep the order of getTestRuns, and
	 * an empty list comes back when the cycle has no runs.
	 */
	private List<Integer> getRunIds(TestCycleOutputBean testCycleOutputBean) {
		TestCycleDisplayBean testCycleDisplayBean = new TestCycleDisplayBean(testCycleOutputBean);
		List<TestRunDisplayBean> runList = testCycleDisplayBean.getTestRuns();
		List<Integer> runIdList = new ArrayList<>();
		if(runList != null && runList.size() > 0) {
			for (TestRunDisplayBean testRunDisplayBean : runList) {
				runIdList.add(testRunDisplayBean.getID());
			}
		}
		
		return runIdList;
	}

	/**
	 * @return the synapseIssueBean
	 */
	public SynapseIssueBean getSynapseIssueBean() {
		return synapseIssueBean;
	}

	/**
	 * @param synapseIssueBean the synapseIssueBean to set
	 */
	public void setSynapseIssueBean(SynapseIssueBean synapseIssueBean) {
		this.synapseIssueBean = synapseIssueBean;
	}
	
	/**
	 * @return the iterations of this test run
	 */
	public Collection<TestRunIterationOutputBean> getIterations() {
		return getTestRunIterations();
	}

    
}
