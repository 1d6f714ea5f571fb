/*
 * Tallies one tester's results by holding one integer list per outcome, a set of bug strings, the
 * cycle id and a display color per outcome. The outcome lists and the bug set have no setters and
 * are created empty on first get, so callers fill them by getting the collection and adding to it.
 * The total is derived from the sizes of the five lists.
 */
package com.zalviria.synapse.bean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TesterExecutionStatisticsBean {
	private String testerName;
	private Integer totalTcs;
	private List<Integer> notTestedTcs;
	private List<Integer> passedTcs;
	private List<Integer> failedTcs;
	private List<Integer> blockedTcs;
	private List<Integer> notApplicableTcs;
	private Set<String> bugs;
	private Integer cycleId;
	/**
	 * The colors have no defaults and stay null until set.
	 */
	private String notTestedColor;
    private String passedColor;
    private String failedColor;
    private String blockedColor;
    private String naColor;
	public String getTesterName() {
		return testerName;
	}
	public void setTesterName(String testerName) {
		this.testerName = testerName;
	}
	/**
	 * Recomputed on every call and written back to the field, so it never goes stale. Example: 2
	 * not tested, 3 passed, 1 failed, 0 blocked and 1 not applicable gives 7. A value added to two
	 * lists, or twice to one list, counts each time.
	 */
	public Integer getTotalTcs() {
		totalTcs = this.getNotTestedTcs().size() + this.getPassedTcs().size() + this.getFailedTcs().size()
					+ this.getBlockedTcs().size() + this.getNotApplicableTcs().size();
		return totalTcs;
	}
	
	/**
	 * Never returns null, and the same list comes back on each call, so additions made through it
	 * are kept.
	 */
	public List<Integer> getNotTestedTcs() {
		if(notTestedTcs == null) {
			notTestedTcs = new ArrayList<Integer>();
		}
		return notTestedTcs;
	}
	
	public List<Integer> getPassedTcs() {
		if(passedTcs == null) {
			passedTcs = new ArrayList<Integer>();
		}
		return passedTcs;
	}
	public List<Integer> getFailedTcs() {
		if(failedTcs == null) {
			failedTcs = new ArrayList<Integer>();
		}
		return failedTcs;
	}
	
	public List<Integer> getBlockedTcs() {
		if(blockedTcs == null) {
			blockedTcs = new ArrayList<Integer>();
		}
		return blockedTcs;
	}
	public List<Integer> getNotApplicableTcs() {
		if(notApplicableTcs == null) {
			notApplicableTcs = new ArrayList<Integer>();
		}
		return notApplicableTcs;
	}
	
	/**
	 * A HashSet, so a repeated bug string is stored once and iteration order is not defined.
	 */
	public Set<String> getBugs() {
		if(bugs == null) {
			bugs = new HashSet<String>();
		}
		return bugs;
	}
	public Integer getCycleId() {
		return cycleId;
	}
	public void setCycleId(Integer cycleId) {
		this.cycleId = cycleId;
	}
	public String getNotTestedColor() {
		return notTestedColor;
	}
	public void setNotTestedColor(String notTestedColor) {
		this.notTestedColor = notTestedColor;
	}
	public String getPassedColor() {
		return passedColor;
	}
	public void setPassedColor(String passedColor) {
		this.passedColor = passedColor;
	}
	public String getFailedColor() {
		return failedColor;
	}
	public void setFailedColor(String failedColor) {
		this.failedColor = failedColor;
	}
	public String getBlockedColor() {
		return blockedColor;
	}
	public void setBlockedColor(String blockedColor) {
		this.blockedColor = blockedColor;
	}
	public String getNaColor() {
		return naColor;
	}
	public void setNaColor(String naColor) {
		this.naColor = naColor;
	}

}
