/*
 * Holds the counts and detail collected for one group of a test-execution report, where the group
 * is whatever key the owning map uses, such as an executed date or a test cycle id in the report
 * handlers. The handlers read tester counts and defect-priority counts from it and write derived
 * totals back through setTotalRunsExecuted and setTotalDefectsRaised. The status lists start
 * empty, bugs and defectPriorities are created on their first get, and every other map stays null
 * until set. Readers of those other maps therefore have to check for null.
 */
package com.zalviria.synapse.report.testexecution;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.zalviria.synapse.bean.TestRunOutputBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestExecBasedReportStatisticsBean {

	private Project project;
	private String testerName;
	private Integer totalTcs;
	/**
	 * Each status list starts empty, so its getter returns null only after a setter was given
	 * null.
	 */
	private List<Integer> notTestedTcs = new ArrayList<>(), passedTcs = new ArrayList<>(), failedTcs = new ArrayList<>(), blockedTcs = new ArrayList<>(), notApplicableTcs = new ArrayList<>();
	private Set<String> bugs;
	private Integer cycleId;
	private Integer totalRunsExecuted;
	/**
	 * totalRunsExecuted and totalDefectsRaised stay null until a handler computes them from the
	 * tester maps.
	 */
	private Integer totalDefectsRaised;
	/**
	 * Counts keyed by priority name or by tester. Only defectPriorities has a getter that replaces
	 * null with an empty map.
	 */
	private Map<String, Integer> defectPriorities = null, testerExecutedRuns = null, testerRaisedDefects = null;
	private Map<String, List<TestRunOutputBean>> testerDetailReport = null, testCycleDetailReport = null;
	private Map<String, List<TestRunWrapperBean>> testerExecutedRunsDetail = null;
	private Map<String, Set<Issue>> testerRaisedDefectsDetail = null;
	
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public String getTesterName() {
		return testerName;
	}

	public void setTesterName(String testerName) {
		this.testerName = testerName;
	}

	public Integer getTotalTcs() {
		return totalTcs;
	}

	public void setTotalTcs(Integer totalTcs) {
		this.totalTcs = totalTcs;
	}

	public List<Integer> getNotTestedTcs() {
		return notTestedTcs;
	}
	
	public void setNotTestedTcs(List<Integer> notTestedTcs) {
		this.notTestedTcs = notTestedTcs;
	}
	
	public List<Integer> getPassedTcs() {
		return passedTcs;
	}
	
	public void setPassedTcs(List<Integer> passedTcs) {
		this.passedTcs = passedTcs;
	}
	
	public List<Integer> getFailedTcs() {
		return failedTcs;
	}
	
	public void setFailedTcs(List<Integer> failedTcs) {
		this.failedTcs = failedTcs;
	}
	
	public List<Integer> getBlockedTcs() {
		return blockedTcs;
	}
	
	public void setBlockedTcs(List<Integer> blockedTcs) {
		this.blockedTcs = blockedTcs;
	}
	
	public List<Integer> getNotApplicableTcs() {
		return notApplicableTcs;
	}
	
	public void setNotApplicableTcs(List<Integer> notApplicableTcs) {
		this.notApplicableTcs = notApplicableTcs;
	}

	/**
	 * Creates and stores an empty HashSet on first call, so later callers add to the same set and
	 * a repeated entry is kept once.
	 */
	public Set<String> getBugs() {
		if(bugs == null)
			bugs = new HashSet<>();
		return bugs;
	}

	public void setBugs(Set<String> bugs) {
		this.bugs = bugs;
	}

	public Integer getCycleId() {
		return cycleId;
	}

	public void setCycleId(Integer cycleId) {
		this.cycleId = cycleId;
	}
	
	/**
	 * The map created here is stored on the bean, so counts a caller adds to the returned map are
	 * what the report handler later reads by priority name.
	 */
	public Map<String, Integer> getDefectPriorities() {
		if(defectPriorities == null) defectPriorities = new HashMap<>();
		return defectPriorities;
	}

	public void setDefectPriorities(Map<String, Integer> defectPriorities) {
		this.defectPriorities = defectPriorities;
	}

	/**
	 * May return null when never set; the run report handler treats null as a date with no runs
	 * and a total of 0.
	 */
	public Map<String, Integer> getTesterExecutedRuns() {
		return testerExecutedRuns;
	}

	public void setTesterExecutedRuns(Map<String, Integer> testerExecutedRuns) {
		this.testerExecutedRuns = testerExecutedRuns;
	}

	/**
	 * May return null when never set; the defect report handler then records a total of 0 for that
	 * group.
	 */
	public Map<String, Integer> getTesterRaisedDefects() {
		return testerRaisedDefects;
	}

	public void setTesterRaisedDefects(Map<String, Integer> testerRaisedDefects) {
		this.testerRaisedDefects = testerRaisedDefects;
	}

	public Integer getTotalRunsExecuted() {
		return totalRunsExecuted;
	}

	/**
	 * Overwritten, not accumulated, on every report render, so repeated renders keep the same
	 * value.
	 */
	public void setTotalRunsExecuted(Integer totalRunsExecuted) {
		this.totalRunsExecuted = totalRunsExecuted;
	}

	public Integer getTotalDefectsRaised() {
		return totalDefectsRaised;
	}

	public void setTotalDefectsRaised(Integer totalDefectsRaised) {
		this.totalDefectsRaised = totalDefectsRaised;
	}
	
	/**
	 * Run details keyed by tester; null until set, with no lazy default.
	 */
	public Map<String, List<TestRunWrapperBean>> getTesterExecutedRunsDetail() {
		return testerExecutedRunsDetail;
	}

	public void setTesterExecutedRunsDetail(Map<String, List<TestRunWrapperBean>> testerExecutedRunsDetail) {
		this.testerExecutedRunsDetail = testerExecutedRunsDetail;
	}

	/**
	 * Defect issues keyed by tester; a Set, so each issue appears once per tester.
	 */
	public Map<String, Set<Issue>> getTesterRaisedDefectsDetail() {
		return testerRaisedDefectsDetail;
	}

	public void setTesterRaisedDefectsDetail(Map<String, Set<Issue>> testerRaisedDefectsDetail) {
		this.testerRaisedDefectsDetail = testerRaisedDefectsDetail;
	}
	
	/**
	 * testerDetailReport and testCycleDetailReport are both null until set, and neither getter
	 * supplies an empty map.
	 */
	public Map<String, List<TestRunOutputBean>> getTesterDetailReport() {
		return testerDetailReport;
	}

	public void setTesterDetailReport(Map<String, List<TestRunOutputBean>> testerDetailReport) {
		this.testerDetailReport = testerDetailReport;
	}	
	
	public Map<String, List<TestRunOutputBean>> getTestCycleDetailReport() {
		return testCycleDetailReport;
	}

	public void setTestCycleDetailReport(Map<String, List<TestRunOutputBean>> testCycleDetailReport) {
		this.testCycleDetailReport = testCycleDetailReport;
	}
}
