/*
 * Collects what a page needs to show one test plan: the plan issue, looked up by id on each access
 * through a shared IssueManager, a set of defects and a list of RunInfo rows. Callers fill the
 * defects and runs through the add and set methods. RunInfo wraps one test run output bean
 * together with its cycle's id and name, and sorts by cycle id.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TestPlanDisplayBean {

	/**
	 * Fetched once when the class loads and shared by every instance.
	 */
	private static IssueManager issueManager = ComponentAccessor.getIssueManager();

	private Long testPlanId;

	public TestPlanDisplayBean(Long testPlanId) {
		this.testPlanId = testPlanId;
	}

	private Set<Issue> defects = new HashSet<Issue>();
	private List<RunInfo> runs = new ArrayList<RunInfo>();


	/**
	 * Joins defect keys with commas, so A-1 and A-2 give "A-1,A-2", and no defects give "". The
	 * order follows the set's iteration, which a HashSet does not fix.
	 */
	public String getDefectsKeys() {
		String defectStr = "";
		for (Issue defectIssue : getDefects()) {
			if (defectStr.equals("")) {
				defectStr = defectIssue.getKey();
			} else {
				defectStr = defectStr + "," + defectIssue.getKey();
			}
		}
		return defectStr;
	}
	
	/**
	 * Each call queries the IssueManager again, and the key, summary and status getters below each
	 * make their own lookup.
	 */
	public Issue getPlan(){
		return issueManager.getIssueObject(testPlanId);
	}

	public String getPlanKey() {
		return getPlan().getKey();
	}

	public String getPlanSummary() {
		return getPlan().getSummary();
	}

	public String getPlanStatus() {
		return getPlan().getStatus().getName();
	}

	public String getPlanStatusColor() {
		return getPlan().getStatus().getStatusCategory().getColorName();
	}

	public Set<Issue> getDefects() {
		return defects;
	}

	/**
	 * Keeps the given set itself, not a copy, so later addDefects calls write into the caller's
	 * set; setRuns and addRun/addRuns work the same way for runs.
	 */
	public void setDefects(Set<Issue> defects) {
		this.defects = defects;
	}

	public void addDefects(Collection<Issue> defects) {
		this.defects.addAll(defects);
	}

	public List<RunInfo> getRuns() {
		return runs;
	}

	public void setRuns(List<RunInfo> runs) {
		this.runs = runs;
	}

	public void addRun(RunInfo run) {
		runs.add(run);
	}

	public void addRuns(Collection<RunInfo> runs) {
		this.runs.addAll(runs);
	}

	/**
	 * A non-static inner class, so creating a RunInfo needs an enclosing TestPlanDisplayBean
	 * instance.
	 */
	public class RunInfo implements Comparable<RunInfo>{
		private TestRunOutputBean testRunOutputBean;
		private String cycleName;
		private Integer cycleId;
		

		public RunInfo(TestRunOutputBean testRunOutputBean) {
			this.testRunOutputBean = testRunOutputBean;
			cycleName = testRunOutputBean.getCycle().getName();
			cycleId = testRunOutputBean.getCycle().getID();
		}

		/**
		 * Builds a row with only a cycle and no run bean, so getRunId returns null and the getters
		 * that read the run need the other constructor.
		 */
		public RunInfo(Integer cycleId, String cycleName) {
			this.cycleId = cycleId;
			this.cycleName = cycleName;
		}

		public String getCycleName() {
			return cycleName;
		}

		public int getDefectCount() {
			return testRunOutputBean.getDefectCount();
		}

		public String getTester() {
			return testRunOutputBean.getTesterDisplayName();
		}

		public String getExecutedBy() {
			return testRunOutputBean.getExecutedByDisplayName();
		}

		public String getStatus() {
			return testRunOutputBean.getStatus();
		}
		
		public String getStatusLoz() {
			return TestRunStatusEnum.getEnum(getStatus()).getLozenge().getColor();
		}

		public String getLocalisedStatus() {
			return PluginUtil.getI18nText(testRunOutputBean.getStatusKey());
		}

		public List<Issue> getDefects() {
			return testRunOutputBean.getDefects();
		}

		public String getDisplayName() {
			return testRunOutputBean.getTesterDisplayName();
		}

		public Integer getCycleId() {
			return cycleId;
		}
		public Integer getRunId() {
			if (testRunOutputBean != null) {
				return testRunOutputBean.getID();
			}
			return null;
		}

		public Long getEstimate() {
			return testRunOutputBean.getEstimate();
		}

		public Long getEffort() {
			return testRunOutputBean.getEffort();
		}

		public String getEstimateAsString() {
			return PluginUtil.convertMinuteToPrettifiedText(getEstimate());
		}

		public String getEffortAsString() {
			return PluginUtil.convertMinuteToPrettifiedText(getEffort());
		}
		
		public String getCycleStatus() {
			return testRunOutputBean.getCycle().getStatus();
		}
		
		/**
		 * Orders rows by ascending cycle id, so cycle 3 comes before cycle 5. Rows in the same
		 * cycle compare as 0.
		 */
		@Override
		public int compareTo(RunInfo other) {
			if (this.getCycleId().intValue() > other.getCycleId().intValue()) {
				return 1;
			} else if (this.getCycleId().intValue() < other.getCycleId().intValue()) {
				return -1;
			} else {
				return 0;
			}
		}
	}
}
