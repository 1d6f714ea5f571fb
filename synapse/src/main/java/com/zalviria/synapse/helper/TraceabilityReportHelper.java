/*
 * Builds the HTML fragments of a Jira traceability report by gathering requirement, test case,
 * test plan, run and defect data through the injected services and rendering Velocity templates
 * with it. The matrix methods run in a fixed order: requirements are mapped to their transitive
 * test cases, the union of those test cases is mapped to their test plan display beans, and then
 * to their adhoc runs, all collected in one TraceabilityMatrixDataBean. The queriedPlans list is
 * the filter used throughout, matched with List.contains, so plans are compared by Issue equality.
 * Most per-item lookups catch InvalidDataException, log it and carry on, so a report can render
 * with partial data. Each render passes the helper itself to the template under "this", which
 * exposes its public methods to the template.
 */
package com.zalviria.synapse.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.component.IssuePage;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.TestPlanDisplayBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TraceabilityMatrixDataBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.util.comparator.IssueComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Holds only the injected services and a display helper built from them; every method builds fresh
 * maps and beans, so calls share no per-request state.
 */
public class TraceabilityReportHelper {
    /**
     * Classpath template paths handed to VelocityManager.getEncodedBody; each public render method
     * uses exactly one of them.
     */
    private static final String TRACEABILITY_REPORT_REQUIREMENT_VIEW = "/templates/web/view/traceability-report-requirements.vm";
    private static final String TRACEABILITY_REPORT_TESTCASE_VIEW = "/templates/web/view/traceability-report-testcases.vm";
    private static final String TRACEABILITY_REPORT_TESTPLAN_VIEW = "/templates/web/view/traceability-report-testplans.vm";
    private static final String TRACEABILITY_REPORT_NORECORDS_MSG = "/templates/web/view/traceability-report-norecords.vm";
    private static final String TRACEABILITY_REPORT_MATRIX_VIEW = "/templates/web/view/traceability-report-matrix.vm";
    private static final String TRACEABILITY_EXPORT_MATRIX_VIEW = "/templates/web/view/traceability-export-matrix.vm";
    
    private static final Logger log = Logger.getLogger(TraceabilityReportHelper.class);
    
    private final RequirementService requirementService;
    private final TestRunService testRunService;
    private final TestPlanMemberService testPlanMemberService;
    private final TestPlanDisplayHelper tpDisplayHelper;
    
    public TraceabilityReportHelper(RequirementService requirementService, TestRunService testRunService,
                TestPlanMemberService testPlanMemberService, UserManager userManager) {
        this.requirementService = requirementService;
        this.testRunService = testRunService;
        this.testPlanMemberService = testPlanMemberService;
        // The display helper is built here rather than injected, and the UserManager is only used
        // for it.
        this.tpDisplayHelper = new TestPlanDisplayHelper(testRunService, testPlanMemberService, userManager);
    }

        /**
         * Renders one page of the requirements list, with a defect list and a test case count per
         * requirement keyed by requirement id. The two map builders tolerate null or empty
         * requirements and return empty maps, so the template then finds no entries.
         */
        public String getRequirementsHtml(List<Issue> requirements, List<Issue> queriedPlans, List<IssuePage> pages,
                int pageSize, int totalSize){
        log.debug("Building HTML for Requirements list in traceability report");        
        // Starts from Jira's default Velocity parameters; each key added below becomes a template
        // variable, so renaming a key changes what the template sees.
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("requirements", requirements);
        velocityParams.put("req2DefectMap", getRequirementDefectMap(requirements, queriedPlans));
        velocityParams.put("req2TCCountMap", getRequirementTCCountMap(requirements,queriedPlans));
        velocityParams.put("pages", pages);
        velocityParams.put("displayingItems", getDisplayingItemsText(pages, pageSize, totalSize));
        velocityParams.put("totalSize", totalSize);
        velocityParams.put("i18n", getI18n());
        velocityParams.put("this", this);
        log.debug("VelocityParams :" + velocityParams);
        
        VelocityManager vm = ComponentAccessor.getVelocityManager();                
        String html = vm.getEncodedBody("", TRACEABILITY_REPORT_REQUIREMENT_VIEW, null, velocityParams);        
        log.debug("Returning html : " + html);        
        return html;
    }    
       
    /**
     * Renders the requirement by test plan matrix for one page. Any InvalidDataException thrown
     * while building the matrix data aborts the whole render.
     */
    public String getMatrixHtml(List<Issue> requirements, List<Issue> queriedPlans, List<IssuePage> pages,
            int pageSize, int totalSize){
        
        try {
            TraceabilityMatrixDataBean matrixDataBean = new TraceabilityMatrixDataBean();
            matrixDataBean.setRequirements(requirements);
            // Must run first: the set of test cases processed below is taken from the values of
            // the requirement-to-test-case map this fills.
            populateRequirement2TestCaseMap(requirements, matrixDataBean);
            
            Collection<List<Issue>> tcCollection = matrixDataBean.getReq2TCMap().values();
            // The union in a HashSet removes test cases shared by several requirements, so each is
            // looked up once; the order is lost, which is harmless because the results are keyed
            // by test case id.
            Set<Issue> tcSet = new HashSet<Issue>();
            for(List<Issue> tcIssues: tcCollection){
                tcSet.addAll(tcIssues);
            }        
            
            populateTestCase2TestPlanMatrix(new ArrayList<Issue>(tcSet), queriedPlans, matrixDataBean);        
            // false selects the on-page lozenge HTML for adhoc runs rather than the export
            // variant.
            populateTestCase2AdhocRuns(new ArrayList<Issue>(tcSet), matrixDataBean, false);
            
            Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();        
            velocityParams.put("reqList", matrixDataBean.getRequirements());
            velocityParams.put("tpList", matrixDataBean.getTestPlans());
            velocityParams.put("req2TcMap", matrixDataBean.getReq2TCMap());
            velocityParams.put("tcTp2TrMap", matrixDataBean.getTcTp2TRMap());
            velocityParams.put("tc2AdhocRun", matrixDataBean.getTc2AdhocRunHtmlMap());
            velocityParams.put("tc2AdhocDefect", matrixDataBean.getTc2AdhocDefectMap());
            velocityParams.put("pages", pages);
            velocityParams.put("displayingItems", getDisplayingItemsText(pages,pageSize, totalSize));
            velocityParams.put("totalSize", totalSize);
            velocityParams.put("i18n", getI18n());
            velocityParams.put("this", this);
            velocityParams.put("baseurl", ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL));
            log.debug("VelocityParams :" + velocityParams);
            
            VelocityManager vm = ComponentAccessor.getVelocityManager();                
            String html = vm.getEncodedBody("", TRACEABILITY_REPORT_MATRIX_VIEW, null, velocityParams);        
            log.debug("Returning html : " + html);        
            return html;
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            // On failure the exception message itself becomes the response body in place of the
            // HTML.
            return e.getMessage();
        }
    }
    
    /**
     * Builds the same matrix data as getMatrixHtml without paging, using the export form of the
     * adhoc run HTML, and adds the sorted distinct cycle names of each test plan's report runs.
     */
    public String getExportMatrixHtml(List<Issue> requirements, List<Issue> queriedPlans, HttpServletRequest request){
        
        try {
            TraceabilityMatrixDataBean matrixDataBean = new TraceabilityMatrixDataBean();
            matrixDataBean.setRequirements(requirements);
            populateRequirement2TestCaseMap(requirements, matrixDataBean);
            
            Collection<List<Issue>> tcCollection = matrixDataBean.getReq2TCMap().values();
            Set<Issue> tcSet = new HashSet<Issue>();
            for(List<Issue> tcIssues: tcCollection){
                tcSet.addAll(tcIssues);
            }        
            
            populateTestCase2TestPlanMatrix(new ArrayList<Issue>(tcSet), queriedPlans, matrixDataBean);        
            populateTestCase2AdhocRuns(new ArrayList<Issue>(tcSet), matrixDataBean, true);
            
            // Maps plan id to the names of cycles its report runs belong to; a TreeSet both
            // removes duplicates and sorts, so runs in cycles "B", "A", "B" give {A, B}.
            Map<Long, Set<String>> tpAndCycleMap = new HashMap<Long, Set<String>>();
            TreeSet<String> cycleNames = null;
            for(Issue tpIssue : matrixDataBean.getTestPlans()){
                // A new set for each plan, so the plans in the map never share one set instance.
                cycleNames = new TreeSet<String>();
                List<TestRunOutputBean> testRunReportBeans = testRunService.getTestRunsForReport(tpIssue.getId());
                for(TestRunOutputBean runBean : testRunReportBeans){
                    cycleNames.add(runBean.getCycle().getName());
                }
                tpAndCycleMap.put(tpIssue.getId(), cycleNames);
            }
            log.debug("cycleNames : " + cycleNames);
            
            Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams(); 
                        
            velocityParams.put("reqList", matrixDataBean.getRequirements());
            velocityParams.put("tpList", matrixDataBean.getTestPlans());
            velocityParams.put("req2TcMap", matrixDataBean.getReq2TCMap());
            velocityParams.put("tcTp2TrMap", matrixDataBean.getTcTp2TRMap());
            velocityParams.put("baseurl", ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL));
            velocityParams.put("tpAndCycleMap", tpAndCycleMap);
            velocityParams.put("tc2AdhocRun", matrixDataBean.getTc2AdhocRunHtmlMap());
            
            velocityParams.put("i18n", getI18n());
            velocityParams.put("this", this);
            log.debug("VelocityParams :" + velocityParams);
            
            VelocityManager vm = ComponentAccessor.getVelocityManager();                
            return vm.getEncodedBody("", TRACEABILITY_EXPORT_MATRIX_VIEW, null, velocityParams);
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return e.getMessage();
        }
    }
    
    /**
     * Returns the requirement, test case and test plan data without rendering. The adhoc run and
     * adhoc defect maps are not filled here, and InvalidDataException propagates to the caller
     * instead of being caught.
     */
    public TraceabilityMatrixDataBean getTraceabilityData(List<Issue> requirements, List<Issue> queriedPlans) throws InvalidDataException{
        TraceabilityMatrixDataBean matrixDataBean = new TraceabilityMatrixDataBean();
        matrixDataBean.setRequirements(requirements);
        populateRequirement2TestCaseMap(requirements, matrixDataBean);
        
        Collection<List<Issue>> tcCollection = matrixDataBean.getReq2TCMap().values();
        Set<Issue> tcSet = new HashSet<Issue>();
        for(List<Issue> tcIssues: tcCollection){
            tcSet.addAll(tcIssues);
        }
        populateTestCase2TestPlanMatrix(new ArrayList<Issue>(tcSet), queriedPlans, matrixDataBean);
        
        return matrixDataBean;
    }
       
    /**
     * Produces the 1-based "first-last" range text of the current page, treating
     * IssuePage.getStart as zero-based. With pageSize 10 and total 25, start 0 gives "1-10", and
     * start 20 gives "21-25" because 20+10 is not below 25. Returns "" when pages is null or no
     * page is marked current.
     */
    private String getDisplayingItemsText(List<IssuePage> pages,int pageSize, int totalSize){
        StringBuffer strBuff = new StringBuffer();
        if(pages != null){
            for(Iterator iterator = pages.iterator(); iterator.hasNext();){
                IssuePage page = (IssuePage)iterator.next();
                if(page.isCurrentPage()){
                    strBuff.append(page.getStart()+1).append("-");
                    if(page.getStart() + pageSize < totalSize) 
                        strBuff.append(page.getStart()+pageSize);
                    else
                        strBuff.append(totalSize);
                    // Only the first page marked current is used.
                    break;
                }
            }
        }
        return strBuff.toString();
    }
    
    /**
     * Stores, for each requirement id, a copy of all of its transitive test cases. A failing
     * lookup throws and stops the whole build, and a requirement that appears twice simply
     * overwrites its own entry.
     */
    private void populateRequirement2TestCaseMap(List<Issue> requirements, TraceabilityMatrixDataBean matrixDataBean) throws InvalidDataException{
        log.debug("Building Requirement to TestCase Map");
        Map<Long,List<Issue>> reqTCMap = new HashMap<Long,List<Issue>>();
        
        for(Issue requirement : requirements){
            reqTCMap.put(requirement.getId(), new ArrayList<Issue>(requirementService.getAllTransitiveTestCases(requirement.getId())));
        }
        
        matrixDataBean.setReq2TCMap(reqTCMap);
    }
    
    /**
     * Records adhoc run HTML and adhoc defects only for test cases that have at least one adhoc
     * run, so a missing key means no adhoc runs. isExport chooses between the export HTML and the
     * on-page lozenge HTML.
     */
    private void populateTestCase2AdhocRuns(List<Issue> testCases, TraceabilityMatrixDataBean matrixDataBean, boolean isExport) throws InvalidDataException{
        log.debug("Building TestCase to Adhoc Runs map : " + isExport);
        Map<Long,String> tc2AdhocRunHtmlMap = new HashMap<Long, String>();
        Map<Long,List<Issue>> tc2AdhocDefectMap = new HashMap<Long, List<Issue>>();
        for(Issue testCase : testCases){
            List<TestRunOutputBean> tRunBeans = testRunService.getAdhocTestRuns(testCase.getId());
            if(tRunBeans != null && tRunBeans.size() > 0){
                if(isExport){
                    log.debug("isExport " + isExport);
                    // The export variant also receives the test case id, which the on-page getHtml
                    // call does not take.
                    tc2AdhocRunHtmlMap.put(testCase.getId(), new TestRunLozHelper(tRunBeans).getAdhocHtmlForTraceability(true, testCase.getId()));
                }
                else
                    tc2AdhocRunHtmlMap.put(testCase.getId(), new TestRunLozHelper(tRunBeans).getHtml(true));
                log.debug("tc2AdhocRunHtmlMap" + tc2AdhocRunHtmlMap + " html " + tc2AdhocRunHtmlMap.get(testCase.getId()));
                // A LinkedHashSet merges defects found on several runs into one entry each, kept
                // in first-seen order.
                Set<Issue> defects = new LinkedHashSet<Issue>();
                for(TestRunOutputBean tRunBean : tRunBeans){
                    defects.addAll(tRunBean.getDefects());
                }
                tc2AdhocDefectMap.put(testCase.getId(), new ArrayList<Issue>(defects));
            }                                                
        }
        matrixDataBean.setTc2AdhocRunHtmlMap(tc2AdhocRunHtmlMap);
        matrixDataBean.setTc2AdhocDefectMap(tc2AdhocDefectMap);
    }
    
    /**
     * For each test case, keeps only the plan display beans whose plan is among the queried plans,
     * and collects those plans as the matrix columns. Every test case gets an entry in
     * tc2TpListMap, possibly an empty list.
     */
    private void populateTestCase2TestPlanMatrix(List<Issue> testCases, List<Issue> queriedPlans, TraceabilityMatrixDataBean matrixDataBean) throws InvalidDataException{
        log.debug("Building TestCase to TestPlan Map");
        Set<Issue> matrixPlans = new HashSet<Issue>();
        Map<String, TestPlanDisplayBean> matrixRuns = new HashMap<String, TestPlanDisplayBean>();
        Map<Long, List<TestPlanDisplayBean>> tc2TpListMap = new HashMap<Long, List<TestPlanDisplayBean>>();
        for(Issue testCase : testCases){
            List<TestPlanDisplayBean> tpDisplayBeanList = tpDisplayHelper.getTestPlanPanelDisplayBeans(testCase);
            List<TestPlanDisplayBean> filteredTpDisplayBeanList = new ArrayList<TestPlanDisplayBean>();
            for(TestPlanDisplayBean tpDisplayBean : tpDisplayBeanList){
                // queriedPlans must not be null here, because contains is called on it directly.
                if(queriedPlans.contains(tpDisplayBean.getPlan())){
                    matrixPlans.add(tpDisplayBean.getPlan());
                    // Cell key is "testCaseId_planId"; test case 101 in plan 7 gives "101_7". A
                    // second bean for the same pair overwrites the first here, while the filtered
                    // list keeps both.
                    matrixRuns.put(testCase.getId()+"_"+tpDisplayBean.getPlan().getId(), tpDisplayBean);
                    filteredTpDisplayBeanList.add(tpDisplayBean);
                }
            }
            tc2TpListMap.put(testCase.getId(), filteredTpDisplayBeanList);
        }        
        
        List<Issue> matrixPlanList = new ArrayList<Issue>(matrixPlans);
        // The columns are sorted with IssueComparator and then reversed, so they appear in the
        // reverse of that comparator's order.
        Collections.sort(matrixPlanList, new IssueComparator());
        Collections.reverse(matrixPlanList);
        
        matrixDataBean.setTestPlans(matrixPlanList);
        matrixDataBean.setTcTp2TRMap(matrixRuns);
        matrixDataBean.setTc2TpListMap(tc2TpListMap);
    }
        
    /**
     * Builds, per requirement id, the union of its defects that are linked to a queried plan and
     * the adhoc defects of its direct test cases, which are not filtered by plan. A failure in
     * either lookup is logged and leaves that part empty. Only requirements with at least one
     * defect get an entry.
     */
    private Map<Long,List<Issue>> getRequirementDefectMap(List<Issue> requirements, List<Issue> queriedPlans){
        
        log.debug("Building map of Requirements to Defects");
        Map<Long,List<Issue>> req2DefectMap = new HashMap<Long, List<Issue>>();
        
        if(requirements != null && requirements.size() > 0){
            for(Issue req : requirements){
                List<Issue> defects = new ArrayList<Issue>();
                try {
                    defects = requirementService.getDefects(req.getId());
                } catch (InvalidDataException e) {
                    log.debug(e.getMessage(), e);
                    log.error(e.getMessage());
                }
                
                List<Issue> filteredDefects = filterDefectsByTestPlan(defects, queriedPlans);
                
                Set<Issue> adhocDefects = new LinkedHashSet<Issue>();
                try{
                    adhocDefects = getAdhocDefectsInRequirement(req.getId());
                }
                catch (InvalidDataException e) {
                    log.debug(e.getMessage(), e);
                    log.error(e.getMessage());
                }
                            
                Set<Issue> consolidatedDefects = new LinkedHashSet<Issue>(filteredDefects);
                // Adding adhoc defects after the plan-filtered ones keeps the plan-filtered
                // defects first and counts any defect found both ways once.
                consolidatedDefects.addAll(adhocDefects);
                
                if(consolidatedDefects != null && consolidatedDefects.size() > 0){
                    req2DefectMap.put(req.getId(), new ArrayList<Issue>(consolidatedDefects));
                }
            }
        }
        
        log.debug("Returning map :" + req2DefectMap);
        return req2DefectMap;
    }
    
    /**
     * Keeps a defect when any test plan returned for it by testRunService.getTestPlansByBug is
     * among the queried plans, checking only until the first match. A failed lookup drops just
     * that defect, and input order is kept.
     */
    private List<Issue> filterDefectsByTestPlan(List<Issue> defects, List<Issue> queriedPlans){
        List<Issue> filteredDefects = new ArrayList<Issue>();
        for(Issue defect : defects){
            try {
                List<Issue> testPlans = testRunService.getTestPlansByBug(defect.getId());
                
                boolean matched = false;
                for(Issue testPlan : testPlans){
                    if(queriedPlans.contains(testPlan)){
                        matched = true;
                        break;
                    }
                }
                
                if(matched)
                    filteredDefects.add(defect);
            } catch (InvalidDataException e) {
                log.debug(e.getMessage(), e);
                log.error(e.getMessage());
            }
        }
        
        return filteredDefects;
    }
    
    /**
     * Counts, per requirement id, the test cases returned by getTestCases, which are its direct
     * test cases and not the transitive set the matrix uses. Requirements with no test cases, or
     * whose lookup fails, get no entry.
     */
    private Map<Long, Integer> getRequirementTCCountMap(List<Issue> requirements, List<Issue> queriedPlans){
        
        log.debug("Building map of Requirements to Testcase Count");
        Map<Long,Integer> req2TCCountMap = new HashMap<Long,Integer>();
        
        if(requirements != null && requirements.size() > 0){
            for(Issue req : requirements){
                List<Issue> testCases = null;
                try {
                    testCases = requirementService.getTestCases(req.getId());
                } catch (InvalidDataException e) {
                    log.debug(e.getMessage(), e);
                    log.error(e.getMessage());
                }
                if(testCases != null && testCases.size() > 0){
                    req2TCCountMap.put(req.getId(), testCases.size());
                }
            }
        }
        
        log.debug("Returning map :" + req2TCCountMap);
        return req2TCCountMap;
    }
    
    /**
     * Keeps the test cases that belong to at least one queried plan, in input order. Null or empty
     * input gives an empty list, and a test case is dropped when its plan list is null or its
     * lookup fails.
     */
    public List<Issue> filterTestCasesByTestPlan(List<Issue> testCases, List<Issue> queriedPlans){
        List<Issue> filteredTestCases = new ArrayList<Issue>();
        if(testCases != null && testCases.size() > 0){
            for(Issue testCase : testCases){
                try {
                    List<Issue> testPlans = testPlanMemberService.getTestPlans(testCase.getId());
                    
                    boolean matched = false;
                    if(testPlans != null){
                        for(Issue testPlan : testPlans){
                            if(queriedPlans.contains(testPlan)){
                                matched = true;
                                break;
                            }
                        }
                        
                        if(matched)
                            filteredTestCases.add(testCase);
                    }
                    
                } catch (InvalidDataException e) {
                    log.debug(e.getMessage(), e);
                    log.error(e.getMessage());
                }
            }
        }
        return filteredTestCases;
    }
    
    /**
     * Renders the test case list with, per test case id, its defects and its number of queried
     * plans.
     */
    public String getTestCasesHtml(List<Issue> testCases, List<Issue> queriedPlans){
        log.debug("Building HTML for TestCases list in traceability report");
        
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("testCases", testCases);
        velocityParams.put("tc2DefectMap", getTC2DefectMap(testCases, queriedPlans));
        velocityParams.put("tc2TpCountMap", getTC2TPCountMap(testCases, queriedPlans));
        velocityParams.put("i18n", getI18n());
        velocityParams.put("this", this);
        log.debug("VelocityParams :" + velocityParams);
        
        VelocityManager vm = ComponentAccessor.getVelocityManager();                
        String html = vm.getEncodedBody("", TRACEABILITY_REPORT_TESTCASE_VIEW, null, velocityParams);        
        log.debug("Returning html : " + html);
        
        return html;
    }
    
    /**
     * Builds, per test case id, the union of its defects that are linked to a queried plan and the
     * defects of its adhoc runs, which skip the plan filter. Each lookup failure is logged and
     * leaves that part empty, and test cases with no defects get no entry.
     */
    private Map<Long,List<Issue>> getTC2DefectMap(List<Issue> testCases, List<Issue> queriedPlans){
        
        log.debug("Building map of Testcases to Defect");
        Map<Long,List<Issue>> tc2DefectMap = new HashMap<Long, List<Issue>>();
        
        if(testCases != null && testCases.size() > 0){
            for(Issue testCase : testCases){
                List<Issue> defects = new ArrayList<Issue>();
                try{
                    defects = testRunService.getDefectsByTestCase(testCase.getId());
                }catch (InvalidDataException e) {
                    log.debug(e.getMessage(), e);
                    log.error(e.getMessage());
                }                
                List<Issue> filteredDefects = filterDefectsByTestPlan(defects, queriedPlans);
                
                Set<Issue> adhocDefects = new LinkedHashSet<Issue>();
                try{
                    adhocDefects = getAdhocDefects(testRunService.getAdhocTestRuns(testCase.getId()));
                }catch (InvalidDataException e) {
                    log.debug(e.getMessage(), e);
                    log.error(e.getMessage());
                }
                            
                Set<Issue> consolidatedDefects = new LinkedHashSet<Issue>(filteredDefects);
                consolidatedDefects.addAll(adhocDefects);
                
                if(consolidatedDefects != null && consolidatedDefects.size() > 0){
                    tc2DefectMap.put(testCase.getId(), new ArrayList<Issue>(consolidatedDefects));
                }
            }
        }
        
        log.debug("Returning map :" + tc2DefectMap);
        return tc2DefectMap;
    }
    
    /**
     * Counts how many of a test case's plans are among the queried plans. A test case with no
     * plans gets no entry, while one whose plans are all outside the query gets 0; for example,
     * plans P1, P2, P3 with only P2 queried gives 1.
     */
    private Map<Long, Integer> getTC2TPCountMap(List<Issue> testCases, List<Issue> queriedPlans){
        
        log.debug("Building map of Testcases to TestPlan Count");
        Map<Long,Integer> tc2TpCountMap = new HashMap<Long,Integer>();
        
        if(testCases != null && testCases.size() > 0){
            for(Issue testCase : testCases){                
                List<Issue> testPlans = null;
                try {
                    testPlans = testPlanMemberService.getTestPlans(testCase.getId());
                } catch (InvalidDataException e) {
                    log.debug(e.getMessage(), e);
                    log.error(e.getMessage());
                }
                if(testPlans != null && testPlans.size() > 0){
                    tc2TpCountMap.put(testCase.getId(), filterTestPlans(testPlans, queriedPlans).size());
                }
            }
        }
        
        log.debug("Returning map :" + tc2TpCountMap);
        return tc2TpCountMap;
    }
    
    /**
     * Keeps the plans found in queriedPlans, in order and with any duplicates; null or empty input
     * gives an empty list.
     */
    private List<Issue> filterTestPlans(List<Issue> testPlans, List<Issue> queriedPlans){
        List<Issue> filteredTestPlans = new ArrayList<Issue>();
        
        if(testPlans != null && testPlans.size() > 0){
            for(Issue testPlan : testPlans){
                if(queriedPlans.contains(testPlan))
                    filteredTestPlans.add(testPlan);
            }
        }
        
        return filteredTestPlans;
    }
    
    /**
     * Renders the plan detail for one test case: its display beans filtered to the queried plans,
     * the lozenge HTML of its adhoc runs and the defects of those runs. InvalidDataException from
     * the adhoc run lookup is not caught.
     */
    public String getTestPlanHtml(Long tcId, List<TestPlanDisplayBean> testPlans, List<Issue> queriedPlans) throws InvalidDataException{
        log.debug("Building HTML for TestPlans list in traceability report");
        
        List<TestRunOutputBean> tRunBeans = testRunService.getAdhocTestRuns(tcId);
        
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("testPlans", filterTestPlanDisplayBeans(testPlans, queriedPlans));
        // This is null when the test case has no adhoc runs, so the template receives a null value
        // under this key.
        velocityParams.put("adhocRuns", getAdhocTestRunHtml(tRunBeans));
        velocityParams.put("adhocDefects", getAdhocDefects(tRunBeans));
        velocityParams.put("i18n", getI18n());
        velocityParams.put("this", this);
        log.debug("VelocityParams :" + velocityParams);
        
        VelocityManager vm = ComponentAccessor.getVelocityManager();                
        String html = vm.getEncodedBody("", TRACEABILITY_REPORT_TESTPLAN_VIEW, null, velocityParams);        
        log.debug("Returning html : " + html);
        
        return html;
    }
    
    /**
     * Keeps the display beans whose plan is among the queried plans, in input order; null or empty
     * input gives an empty list.
     */
    private List<TestPlanDisplayBean> filterTestPlanDisplayBeans(List<TestPlanDisplayBean> testPlans, List<Issue> queriedPlans){
        List<TestPlanDisplayBean> filteredTPDisplayBeans = new ArrayList<TestPlanDisplayBean>();
        if(testPlans != null && testPlans.size() > 0){
            for(TestPlanDisplayBean testPlan : testPlans){
                if(queriedPlans.contains(testPlan.getPlan()))
                    filteredTPDisplayBeans.add(testPlan);
            }
        }
        return filteredTPDisplayBeans;
    }
    
    /**
     * Renders the empty-result message; its template receives only the i18n helper beyond the
     * defaults.
     */
    public String getNoRecordsHtml() {
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("i18n", getI18n());
        log.debug("VelocityParams :" + velocityParams);
        
        VelocityManager vm = ComponentAccessor.getVelocityManager();                
        String html = vm.getEncodedBody("", TRACEABILITY_REPORT_NORECORDS_MSG, null, velocityParams);        
        log.debug("Returning html : " + html);
        
        return html;
    }
    
    /**
     * Looks up the helper for the currently logged-in user on every call, so text follows that
     * user's locale; nothing is cached.
     */
    private I18nHelper getI18n(){
        return ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }
            
    /**
     * Drops the first and last characters and removes every space, which fits the shape of Java's
     * List.toString output: "[ABC-1, ABC-2]" becomes "ABC-1,ABC-2". Null or all-blank input
     * returns "".
     */
    public String getDefectKeys(String rawKeys) {
        if(rawKeys != null && rawKeys.trim().length() > 0){
            return rawKeys.substring(1, rawKeys.length()-1).replaceAll(" ", "");
        }else
            return "";
    }
    
    /**
     * Returns the lozenge HTML of the given runs, or null when the list is null or empty.
     */
    private String getAdhocTestRunHtml(List<TestRunOutputBean> tRunBeans){
        log.debug("Building Adhoc Runs html");
        if(tRunBeans != null && tRunBeans.size() > 0) {
            return new TestRunLozHelper(tRunBeans).getHtml(true);
        }
        return null;
    }
    
    /**
     * Merges the defects of all given runs into one set in first-seen order; null or empty input
     * gives an empty set.
     */
    private Set<Issue> getAdhocDefects(List<TestRunOutputBean> tRunBeans){
        log.debug("Collecting Adhoc defects from test runs:" + tRunBeans);
        Set<Issue> adhocDefects = new LinkedHashSet<Issue>();
        if(tRunBeans != null && tRunBeans.size() > 0) {
            for(TestRunOutputBean tRunBean : tRunBeans){
                adhocDefects.addAll(tRunBean.getDefects());
            }
        }
        return adhocDefects;
    }
    
    /**
     * Gathers the adhoc run defects of the requirement's direct test cases, not its transitive
     * ones. Failures of either service propagate, and the only caller catches and logs them.
     */
    private Set<Issue> getAdhocDefectsInRequirement(Long reqId) throws InvalidDataException{
        log.debug("Collecting Adhoc Defects in requirement:" + reqId);        
        List<Issue> testCases = requirementService.getTestCases(reqId);
        Set<Issue> defects = new LinkedHashSet<Issue>();
        if(testCases != null && testCases.size() > 0){
            for(Issue testCase : testCases){
                defects.addAll(getAdhocDefects(testRunService.getAdhocTestRuns(testCase.getId())));
            }
        }
        return defects;
    }
}
