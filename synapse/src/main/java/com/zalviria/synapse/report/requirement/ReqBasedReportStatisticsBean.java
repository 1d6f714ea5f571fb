/*
 * Holds the figures for one requirement in the requirement-based reports: its project and
 * requirement issue, the query text, counts of test cases, of runs by result and of defects, four
 * pie-chart data sets, and run output lists grouped by a Long key. Every field is read and written
 * only through a plain getter and setter, with no checks and no derived values, so nothing here
 * keeps the counts consistent with each other. The report handlers look instances up in a map
 * keyed by requirement id and read the issue key and the counts from each one.
 */
package com.zalviria.synapse.report.requirement;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.zalviria.synapse.bean.ChartJSPieDataSet;
import com.zalviria.synapse.bean.TestRunOutputBean;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReqBasedReportStatisticsBean
{
    private Project project;

    /**
     * The handlers call getKey() on this issue for every bean in the map, so it must be set before
     * a bean reaches them or they throw a NullPointerException.
     */
    private Issue requirementIssue;
    
    private String jql;

    /**
     * Count fields start at 0, so a counter that is never set still shows 0 in the charts; the
     * setters accept null, which replaces that default and then appears as the text null in the
     * value lists the handlers build.
     */
    private Integer totalTestCases = 0;
    
    private Integer totalRuns = 0;

    /**
     * Read by the execution report, which puts this value and notExecutedTestCases for each
     * requirement into its Executed and Not Executed data sets.
     */
    private Integer executedTestCases = 0;
    
    private Integer notExecutedTestCases = 0;
    
    /**
     * The five run-result counters each feed one data set of the status report: passed, failed,
     * blocked, not tested and not applicable; no check ties their sum to totalRuns.
     */
    private Integer passedRuns = 0;
    
    private Integer failedRuns = 0;
    
    private Integer blockedRuns = 0;
    
    private Integer notTestedRuns = 0;
    
    private Integer naRuns = 0;
    
    /**
     * Set independently of resolvedDefects and unresolvedDefects; the bean does not derive any one
     * of the three from the others.
     */
    private Integer defectsCount = 0;

    private Integer resolvedDefects = 0;

    private Integer unresolvedDefects = 0;
    
    /**
     * The chart data sets start null and hold only whatever their setters were given.
     */
    private ChartJSPieDataSet tcExecutionChartData;
    
    private ChartJSPieDataSet tcStatusChartData;
    
    private ChartJSPieDataSet defectsChartData;

    private ChartJSPieDataSet defectStatusChartData;

    
    /**
     * The setter stores the given map reference itself, so later changes the caller makes to that
     * map are seen through getDetailedData.
     */
    private Map<Long, List<TestRunOutputBean>> detailedData; 
    

    // Detailed Data
    private Set<Issue> defectsList;    
    /**
     * Stored by reference like detailedData; defectsList above is a Set, so an Issue equal to one
     * already held is kept only once.
     */
    private Map<Long, List<TestRunOutputBean>> defectsDetail;
    


    public Project getProject()
    {
        return project;
    }

    public void setProject(Project project)
    {
        this.project = project;
    }

    public Issue getRequirementIssue()
    {
        return requirementIssue;
    }

    public void setRequirementIssue(Issue requirementIssue)
    {
        this.requirementIssue = requirementIssue;
    }

    public String getJql()
    {
        return jql;
    }

    public void setJql(String jql)
    {
        this.jql = jql;
    }

    public Integer getTotalTestCases()
    {
        return totalTestCases;
    }

    public void setTotalTestCases(Integer totalTestCases)
    {
        this.totalTestCases = totalTestCases;
    }

    public Integer getExecutedTestCases()
    {
        return executedTestCases;
    }

    public void setExecutedTestCases(Integer executedTestCases)
    {
        this.executedTestCases = executedTestCases;
    }

    public Integer getNotExecutedTestCases()
    {
        return notExecutedTestCases;
    }

    public void setNotExecutedTestCases(Integer notExecutedTestCases)
    {
        this.notExecutedTestCases = notExecutedTestCases;
    }

    public Integer getPassedRuns()
    {
        return passedRuns;
    }

    public void setPassedRuns(Integer passedRuns)
    {
        this.passedRuns = passedRuns;
    }

    public Integer getFailedRuns()
    {
        return failedRuns;
    }

    public void setFailedRuns(Integer failedRuns)
    {
        this.failedRuns = failedRuns;
    }

    public Integer getBlockedRuns()
    {
        return blockedRuns;
    }

    public void setBlockedRuns(Integer blockedRuns)
    {
        this.blockedRuns = blockedRuns;
    }

    public Integer getNotTestedRuns()
    {
        return notTestedRuns;
    }

    public void setNotTestedRuns(Integer notTestedRuns)
    {
        this.notTestedRuns = notTestedRuns;
    }

    public Integer getNaRuns()
    {
        return naRuns;
    }

    public void setNaRuns(Integer naRuns)
    {
        this.naRuns = naRuns;
    }

    public Integer getDefectsCount()
    {
        return defectsCount;
    }

    public void setDefectsCount(Integer defectsCount)
    {
        this.defectsCount = defectsCount;
    }

    public Integer getResolvedDefects()
    {
        return resolvedDefects;
    }

    public void setResolvedDefects(Integer resolvedDefects)
    {
        this.resolvedDefects = resolvedDefects;
    }

    public Integer getUnresolvedDefects()
    {
        return unresolvedDefects;
    }

    public void setUnresolvedDefects(Integer unresolvedDefects)
    {
        this.unresolvedDefects = unresolvedDefects;
    }

    public ChartJSPieDataSet getTcExecutionChartData()
    {
        return tcExecutionChartData;
    }

    public void setTcExecutionChartData(ChartJSPieDataSet tcExecutionChartData)
    {
        this.tcExecutionChartData = tcExecutionChartData;
    }

    public ChartJSPieDataSet getTcStatusChartData()
    {
        return tcStatusChartData;
    }

    public void setTcStatusChartData(ChartJSPieDataSet tcStatusChartData)
    {
        this.tcStatusChartData = tcStatusChartData;
    }

    public ChartJSPieDataSet getDefectsChartData()
    {
        return defectsChartData;
    }

    public void setDefectsChartData(ChartJSPieDataSet defectsChartData)
    {
        this.defectsChartData = defectsChartData;
    }

    public ChartJSPieDataSet getDefectStatusChartData()
    {
        return defectStatusChartData;
    }

    public void setDefectStatusChartData(ChartJSPieDataSet defectStatusChartData)
    {
        this.defectStatusChartData = defectStatusChartData;
    }

    public Map<Long, List<TestRunOutputBean>> getDetailedData()
    {
        return detailedData;
    }

    public void setDetailedData(Map<Long, List<TestRunOutputBean>> detailedData)
    {
        this.detailedData = detailedData;
    }

    public Integer getTotalRuns()
    {
        return totalRuns;
    }

    public void setTotalRuns(Integer totalRuns)
    {
        this.totalRuns = totalRuns;
    }

    public Set<Issue> getDefectsList()
    {
        return defectsList;
    }

    public void setDefectsList(Set<Issue> defectsList)
    {
        this.defectsList = defectsList;
    }

    public Map<Long, List<TestRunOutputBean>> getDefectsDetail()
    {
        return defectsDetail;
    }

    public void setDefectsDetail(Map<Long, List<TestRunOutputBean>> defectsDetail)
    {
        this.defectsDetail = defectsDetail;
    }
}
