/*
 * Builds a defect matrix: it gathers the defects linked to test runs of one test cycle, or of
 * every cycle of a test plan, plus optionally the project's ad hoc runs. It then files each defect
 * under every pair of values it has on two chosen built-in fields. handleReport returns the filled
 * bean, and handleExport renders the same bean through a Velocity template. For subscription
 * emails, buildBodyParam turns a saved filter's semicolon-separated query into the input bean, and
 * getBodyContent renders it through handleExport. populateDefectMatrixBean is the shared core and
 * takes its axis labels from AxisLegend.
 */
package com.zalviria.synapse.report.defects;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comparator.IssueKeyComparator;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.DefectMatrixReportInputBean;
import com.zalviria.synapse.bean.DefectMatrixReportOutputBean;
import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.email.EmailBodyBuilder;
import com.zalviria.synapse.email.EmailBodyParam;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DefectMatrixReportHandler extends EmailBodyBuilder {
    private static final Logger log = Logger.getLogger(DefectMatrixReportHandler.class);
    /**
     * Template rendered by handleExport, which getBodyContent also calls for email bodies.
     */
    private static final String DEFECT_MATRIX_EXCEL_VIEW = "/templates/web/action/report/defects/defect-matrix-export-view.vm";
    private final TestRunService testRunService;
    private final IssueManager issueManager;
    private final TestCycleService testCycleService;
    private final I18nHelper i18nHelper;
    /**
     * Only the six-argument constructor sets this field and synapseFilterService. buildBodyParam
     * uses both, so email use needs that constructor.
     */
    private UserManager userManager;
    private SynapseFilterService synapseFilterService;

    public DefectMatrixReportHandler(final TestRunService testRunService, final IssueManager issueManager,
            final TestCycleService testCycleService, final I18nHelper i18nHelper) {
        this.testRunService = testRunService;
        this.issueManager = issueManager;
        this.testCycleService = testCycleService;
        this.i18nHelper = i18nHelper;
    }

    public DefectMatrixReportHandler(final TestRunService testRunService, final IssueManager issueManager,
            final TestCycleService testCycleService, final I18nHelper i18nHelper, final UserManager userManager, final SynapseFilterService synapseFilterService) {
        this.testRunService = testRunService;
        this.issueManager = issueManager;
        this.testCycleService = testCycleService;
        this.i18nHelper = i18nHelper;
        this.userManager = userManager;
        this.synapseFilterService = synapseFilterService;
    }
    
    /**
     * Returns null when no defects were found or the input raised InvalidDataException; initZeros
     * runs only on a built bean.
     */
    public DefectMatrixReportOutputBean handleReport(final DefectMatrixReportInputBean defectMatrixReportInputBean) {
        DefectMatrixReportOutputBean reportOutputBean = populateDefectMatrixBean(defectMatrixReportInputBean);
        if (reportOutputBean != null) {
            reportOutputBean.initZeros();
        }
        return reportOutputBean;
    }
    
    /**
     * Renders the matrix with the params from getVelocityParamsForReport. With no defects it
     * returns an empty string rather than an empty table.
     */
    public String handleExport(final DefectMatrixReportInputBean defectMatrixReportInputBean) {
        DefectMatrixReportOutputBean reportOutputBean = populateDefectMatrixBean(defectMatrixReportInputBean);
        if (reportOutputBean != null) {
            reportOutputBean.initZeros();
            Map<String, Object> velocityParams = getVelocityParamsForReport(reportOutputBean);
            VelocityManager vm = ComponentAccessor.getVelocityManager();
            return vm.getEncodedBody("", DEFECT_MATRIX_EXCEL_VIEW, null, velocityParams);
        }
        return "";
    }
    
    @SuppressWarnings("unchecked")
    private DefectMatrixReportOutputBean populateDefectMatrixBean(final DefectMatrixReportInputBean defectMatrixReportInputBean) {
        DefectMatrixReportOutputBean reportOutputBean = null;
        try {
            // The LinkedHashSet drops a defect found in several cycles or runs, so each cell gets
            // it at most once. It also keeps first-seen order for the matrix loop below.
            Set<Issue> runDefects = new LinkedHashSet<>();
            // A positive cycle ID takes precedence, and the test plan key is then ignored even if
            // set. If that cycle is not found, the plan branch still does not run. An ID of 0 or
            // below falls through to the plan branch.
            if (defectMatrixReportInputBean.getTestCycleId() != null && defectMatrixReportInputBean.getTestCycleId() > 0) {
                final TestCycleOutputBean testCycle = testCycleService.getCycle(defectMatrixReportInputBean.getTestCycleId());
                if (testCycle != null) {
                    runDefects.addAll(testRunService.getDefects(testCycle.getID(),defectMatrixReportInputBean.getUser()));
                    
                }
            } else if(StringUtils.isNotBlank(defectMatrixReportInputBean.getTestPlanKey())) {
                final Issue testPlan = issueManager.getIssueObject(defectMatrixReportInputBean.getTestPlanKey());
                if (testPlan != null) {
                    List<TestCycleOutputBean> cycles = testCycleService.getCycles(testPlan);
                    if (cycles != null && cycles.size() > 0) {
                        for (TestCycleOutputBean testCycle : cycles) {
                            runDefects.addAll(testRunService.getDefects(testCycle.getID(),defectMatrixReportInputBean.getUser()));
                            
                        }
                    }
                }    
            }
            // Ad hoc run defects are added on top of whichever cycle or plan branch ran. Only the
            // text "true", in any case, turns this on.
            if(StringUtils.isNotBlank(defectMatrixReportInputBean.getAdhocRunDefects()) && "true".equalsIgnoreCase(defectMatrixReportInputBean.getAdhocRunDefects())) {
                final Project project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(defectMatrixReportInputBean.getProjectKey());
                List<TestRunOutputBean> adhocTestRuns = testRunService.getAllAdhocTestRuns(project.getId(), defectMatrixReportInputBean.getUser());
                if(adhocTestRuns != null && adhocTestRuns.size() > 0) {
                    // Example: a plan whose two cycles share one defect, plus an ad hoc run with
                    // that same defect, still gives one entry in runDefects.
                    for (TestRunOutputBean adhocTestRun : adhocTestRuns) {
                        runDefects.addAll(adhocTestRun.getDefects());
                    }
                }
            } 
            
            if (runDefects != null && !runDefects.isEmpty()) {
                reportOutputBean = new DefectMatrixReportOutputBean();
                
                // A label is set only when the axis name is one of the fields AxisLegend offers
                // this user; otherwise the bean keeps no label for that axis.
                NavigableField field = AxisLegend.getXAxisField(defectMatrixReportInputBean.getXAxis(), defectMatrixReportInputBean.getUser());
                if(field != null) {
                    reportOutputBean.setXaxisLabel(field.getName());
                }
                
                field = AxisLegend.getYAxisField(defectMatrixReportInputBean.getYAxis(), defectMatrixReportInputBean.getUser());
                if(field != null) {
                    reportOutputBean.setYaxisLabel(field.getName());
                }
                
                // The listed defects are sorted by issue key, while the matrix below walks
                // runDefects in collection order.
                List<Issue> sortedList = new ArrayList<>(runDefects);
                Collections.sort(sortedList, new IssueKeyComparator());
                reportOutputBean.setDefects(sortedList);
                
                for (Issue defect : runDefects) {
                    Collection<MatchBox> xAxisMatch = getXMatches(defectMatrixReportInputBean.getXAxis(),defect);
                    Collection<MatchBox> yAxisMatch = getYMatches(defectMatrixReportInputBean.getYAxis(),defect);
                    // Each defect goes into every cross pair of its X and Y values. For example, a
                    // defect with components A and B and priority High is added to the cells (A,
                    // High) and (B, High). A defect with no value on an axis, such as an
                    // unassigned one on an assignee axis, gets an empty list and lands in no cell,
                    // though it stays in the defect list.
                    if (xAxisMatch != null && yAxisMatch != null) {
                        for (MatchBox xMatch : xAxisMatch) {
                            for (MatchBox yMatch : yAxisMatch) {
                                reportOutputBean.addData(xMatch.getValue().toString(), yMatch.getValue().toString(), defect);
                            }
                        }
                    }
                }
            }
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
        }
        return reportOutputBean;
    }
    
    /**
     * Builds the template model: the bean, i18n, the sorted defect list and, when chart data
     * exists, the X and Y legend arrays. Chart data maps each X value to Y values to defects. The
     * Y legends are therefore the union of Y keys across all rows, since a row holds only the Y
     * values its own defects had.
     */
    private Map<String, Object> getVelocityParamsForReport(final DefectMatrixReportOutputBean defectMatrixBean) {
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("defectMatrixBean", defectMatrixBean);
        velocityParams.put("i18n", i18nHelper);
        
        Collection<Issue> defects = defectMatrixBean.getDefects();
        velocityParams.put("defects", defects);
        Map<String, Map<String, List<Issue>>> dataMap = defectMatrixBean.getChartData();
        if(dataMap!=null) {
            Set<String> keys = dataMap.keySet();
            // The HashSet gives the Y legends no fixed order.
            Set<String> yKeys = new HashSet<>();
            for(String key : keys) {
                Map<String, List<Issue>> yData = dataMap.get(key);
                for(String yKey : yData.keySet()) {
                    yKeys.add(yKey);
                }
            }
            // Legends go through Set.toString and back. A set of High and Low prints as "[High,
            // Low]", getDefectKeys strips the brackets to "High, Low", and the split gives "High"
            // and " Low", keeping the space after each comma. An empty set gives one empty string.
            String[] xaxisLegends = getDefectKeys(keys.toString()).split(",");
            String[] yaxisLegends = getDefectKeys(yKeys.toString()).split(",");
            velocityParams.put("xaxisLegends", xaxisLegends);
            velocityParams.put("yaxisLegends", yaxisLegends);
        }
        return velocityParams;
    }
    
    /**
     * Drops the first and last character, which in a Collection's toString are the brackets. Null
     * or whitespace-only input gives an empty string.
     */
    public String getDefectKeys(String rawKeys) {
        if(rawKeys!=null && rawKeys.trim().length() > 0) {
            return rawKeys.substring(1, rawKeys.length() - 1);
        }
        return "";
    }
    
    /**
     * Turns the defect's value on the named field into MatchBoxes keyed by the field name. It
     * makes one per affected version, component or fix version, and one for assignee, priority,
     * reporter or status when that value is set. The name must match a case exactly; any other
     * name, or a missing value, gives an empty list, never null.
     */
    private List<MatchBox> getXMatches(String xAxisLegend, Issue defect) {
        List<MatchBox> matchBoxes = new ArrayList<>();
        switch(xAxisLegend) {
        
        case "versions":
            if(defect.getAffectedVersions() != null) {
                Collection<Version> versions = defect.getAffectedVersions();
                for(Version version : versions) {
                    MatchBox matchBox = new MatchBox();
                    matchBox.setKey(xAxisLegend);
                    matchBox.setValue(version.getName());
                    matchBoxes.add(matchBox);
                }
            }
            break;
        case "assignee":
            if(defect.getAssignee() != null) {
                MatchBox matchBox = new MatchBox();
                matchBox.setKey(xAxisLegend);
                matchBox.setValue(defect.getAssignee().getName());
                matchBoxes.add(matchBox);
            }
            
            break;
        case "components":
            if(defect.getComponents() != null) {
                Collection<ProjectComponent> components = defect.getComponents();
                for(ProjectComponent component : components) {
                    MatchBox matchBox = new MatchBox();
                    matchBox.setKey(xAxisLegend);
                    matchBox.setValue(component.getName());
                    matchBoxes.add(matchBox);
                }
            }
            break;
        case "fixVersions":
            if(defect.getFixVersions() != null) {
                Collection<Version> versions = defect.getFixVersions();
                for(Version version : versions) {
                    MatchBox matchBox = new MatchBox();
                    matchBox.setKey(xAxisLegend);
                    matchBox.setValue(version.getName());
                    matchBoxes.add(matchBox);
                }
            }
            break;
        case "priority":
            if(defect.getPriority() != null) {
                MatchBox matchBox = new MatchBox();
                matchBox.setKey(xAxisLegend);
                matchBox.setValue(defect.getPriority().getName());
                matchBoxes.add(matchBox);
            }
            
            break;
        case "reporter":
            if(defect.getReporter() != null) {
                MatchBox matchBox = new MatchBox();
                matchBox.setKey(xAxisLegend);
                matchBox.setValue(defect.getReporter().getName());
                matchBoxes.add(matchBox);
            }
            break;
        case "status":
            if(defect.getStatus() != null) {
                MatchBox matchBox = new MatchBox();
                matchBox.setKey(xAxisLegend);
                matchBox.setValue(defect.getStatus().getName());
                matchBoxes.add(matchBox);
            }
            break;
        }
        
        return matchBoxes;
    }
    
    /**
     * Same mapping as getXMatches, applied to the Y axis name.
     */
    private List<MatchBox> getYMatches(String yAxisLegend, Issue defect) { 
        List<MatchBox> matchBoxes = new ArrayList<>();
        switch(yAxisLegend) {
        
        case "versions":
            if(defect.getAffectedVersions() != null) {
                Collection<Version> versions = defect.getAffectedVersions();
                for(Version version : versions) {
                    MatchBox matchBox = new MatchBox();
                    matchBox.setKey(yAxisLegend);
                    matchBox.setValue(version.getName());
                    matchBoxes.add(matchBox);
                }
            }
            break;
        case "assignee":
            if(defect.getAssignee() != null) {
                MatchBox matchBox = new MatchBox();
                matchBox.setKey(yAxisLegend);
                matchBox.setValue(defect.getAssignee().getName());
                matchBoxes.add(matchBox);
            }
            
            break;
        case "components":
            if(defect.getComponents() != null) {
                Collection<ProjectComponent> components = defect.getComponents();
                for(ProjectComponent component : components) {
                    MatchBox matchBox = new MatchBox();
                    matchBox.setKey(yAxisLegend);
                    matchBox.setValue(component.getName());
                    matchBoxes.add(matchBox);
                }
            }
            break;
        case "fixVersions":
            if(defect.getFixVersions() != null) {
                Collection<Version> versions = defect.getFixVersions();
                for(Version version : versions) {
                    MatchBox matchBox = new MatchBox();
                    matchBox.setKey(yAxisLegend);
                    matchBox.setValue(version.getName());
                    matchBoxes.add(matchBox);
                }
            }
            break;
        case "priority":
            if(defect.getPriority() != null) {
                MatchBox matchBox = new MatchBox();
                matchBox.setKey(yAxisLegend);
                matchBox.setValue(defect.getPriority().getName());
                matchBoxes.add(matchBox);
            }
            
            break;
        case "reporter":
            if(defect.getReporter() != null) {
                MatchBox matchBox = new MatchBox();
                matchBox.setKey(yAxisLegend);
                matchBox.setValue(defect.getReporter().getName());
                matchBoxes.add(matchBox);
            }
            break;
        case "status":
            if(defect.getStatus() != null) {
                MatchBox matchBox = new MatchBox();
                matchBox.setKey(yAxisLegend);
                matchBox.setValue(defect.getStatus().getName());
                matchBoxes.add(matchBox);
            }
            break;
        }
        
        return matchBoxes;
    }

    @Override
    public EmailBodyParam buildBodyParam(Object param) {
        final SubscriptionOutputBean subscriptionOutputBean = (SubscriptionOutputBean) param;
        final DefectMatrixReportInputBean emailBodyParam = new DefectMatrixReportInputBean();
        try {
            final SynapseFilterOutputBean synapseFilter = synapseFilterService.getFilter(subscriptionOutputBean.getFilterId());
            if (synapseFilter != null) {
                String filterQuery = synapseFilter.getFilterQuery();
                log.debug("Defect Matrix Report filter query:" + filterQuery);
                String[] filterKeyValues = filterQuery.split(";");
                String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
                emailBodyParam.setContextPath(baseUrl);
                emailBodyParam.setProjectKey(filterKeyValues[0].split(":")[1]);
                // The test plan, cycle and ad hoc parts split with limit -1, so an empty value
                // such as "k:" gives ["k", ""] and reads as an empty string rather than leaving no
                // second element.
                emailBodyParam.setTestPlanKey(filterKeyValues[1].split(":", -1)[1]);
                String cycleId = filterKeyValues[2].split(":", -1)[1];
                // A blank cycle ID leaves it unset, so populateDefectMatrixBean uses the test plan
                // key instead.
                if (StringUtils.isNotBlank(cycleId)) {
                    emailBodyParam.setTestCycleId(Integer.valueOf(cycleId));
                }
                emailBodyParam.setAdhocRunDefects(filterKeyValues[3].split(":", -1)[1]);
                emailBodyParam.setXAxis(filterKeyValues[4].split(":")[1]);
                emailBodyParam.setYAxis(filterKeyValues[5].split(":")[1]);
                // The filter's stored user is parsed as a numeric ID; when no user has that ID,
                // the bean's user is left unset.
                final Optional<ApplicationUser> userOptional= userManager.getUserById(Long.valueOf(synapseFilter.getUser()));
                if(userOptional.isPresent()){
                    emailBodyParam.setUser(userOptional.get());
                }            
            }
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
        }
        return emailBodyParam;
    }

    @Override
    public <T extends EmailBodyParam> String getBodyContent(T emailBodyParam) {
        DefectMatrixReportInputBean defectMatrixReportInputBean  =  (DefectMatrixReportInputBean) emailBodyParam;
        return handleExport(defectMatrixReportInputBean);
    }
}
