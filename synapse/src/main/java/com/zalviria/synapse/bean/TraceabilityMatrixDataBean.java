/*
 * Gathers the pieces of a traceability matrix: requirement and test plan issues, plus maps that
 * link requirements to test cases, test cases to test plans and runs, and test cases to ad hoc run
 * markup and defects. Every field starts null and is filled only through its setter. Each setter
 * keeps the caller's list or map itself rather than a copy, so later changes by the caller show
 * through.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.issue.Issue;

import java.util.List;
import java.util.Map;

public class TraceabilityMatrixDataBean {
    private List<Issue> requirements;
    private List<Issue> testPlans;
    private Map<Long, List<Issue>> req2TCMap; //req > TCs
    /**
     * Keyed by a String, unlike the other maps, which are keyed by Long.
     */
    private Map<String, TestPlanDisplayBean> tcTp2TRMap;
    private Map<Long, List<TestPlanDisplayBean>> tc2TpListMap;
    /**
     * The values are markup strings held exactly as given; nothing here builds or escapes them.
     */
    private Map<Long, String> tc2AdhocRunHtmlMap;
    private Map<Long, List<Issue>> tc2AdhocDefectMap;
    public List<Issue> getRequirements() {
        return requirements;
    }
    public void setRequirements(List<Issue> requirements) {
        this.requirements = requirements;
    }
    public List<Issue> getTestPlans() {
        return testPlans;
    }
    public void setTestPlans(List<Issue> testPlans) {
        this.testPlans = testPlans;
    }
    public Map<Long, List<Issue>> getReq2TCMap() {
        return req2TCMap;
    }
    public void setReq2TCMap(Map<Long, List<Issue>> req2tcMap) {
        req2TCMap = req2tcMap;
    }
    public Map<String, TestPlanDisplayBean> getTcTp2TRMap() {
        return tcTp2TRMap;
    }
    public void setTcTp2TRMap(Map<String, TestPlanDisplayBean> tcTp2TRMap) {
        this.tcTp2TRMap = tcTp2TRMap;
    }
    public Map<Long, List<TestPlanDisplayBean>> getTc2TpListMap() {
        return tc2TpListMap;
    }
    public void setTc2TpListMap(Map<Long, List<TestPlanDisplayBean>> tc2TpListMap) {
        this.tc2TpListMap = tc2TpListMap;
    }
    public Map<Long, String> getTc2AdhocRunHtmlMap() {
        return tc2AdhocRunHtmlMap;
    }
    public void setTc2AdhocRunHtmlMap(Map<Long, String> tc2AdhocRunHtmlMap) {
        this.tc2AdhocRunHtmlMap = tc2AdhocRunHtmlMap;
    }
    public Map<Long, List<Issue>> getTc2AdhocDefectMap() {
        return tc2AdhocDefectMap;
    }
    public void setTc2AdhocDefectMap(Map<Long, List<Issue>> tc2AdhocDefectMap) {
        this.tc2AdhocDefectMap = tc2AdhocDefectMap;
    }
}
