/*
 * Builds a Jira report on the test runs of one cycle in a test plan, both as an on-screen table
 * and as a downloadable spreadsheet. doShowConfiguration prepares the selection form: the
 * project's test plans, the field ids already chosen, and a saved-filter widget. doGenerateReport
 * checks the chosen plan and cycle, loads the cycle's runs and builds one display bean per run,
 * with values for the chosen system and custom fields, and also stores those field ids as
 * comma-joined strings. doGenerateExcelReport reads those strings back, writes a header row, then
 * writes one or more rows per run through the shared csvWriter field. initWriter must run before
 * any write helper, because every helper writes through that field.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringEscapeUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.MultipleCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.views.util.IssueViewUtil;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.csvreader.CsvWriter;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.IssueWrapperBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestPlanReportDisplayBean;
import com.zalviria.synapse.bean.TestRunAttachmentOutputBean;
import com.zalviria.synapse.bean.TestRunIterationOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestRunStepDisplayBean;
import com.zalviria.synapse.bean.TestRunStepOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.util.PluginUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

/**
 * Holds one request's state: fields filled through the setters carry form input, and the remaining
 * fields carry what the view renders after an action method returns.
 */
public class TestCycleReportAction extends JiraWebActionSupport {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(TestCycleReportAction.class);

    private TestPlanService testPlanService;
    private final TestRunService testRunService;
    private final IssueManager issueManager;
    private final TestCycleService testCycleService;
    private final I18nHelper i18nHelper;
    private final ConfigService configService;
    /**
     * Test plans offered in the form's plan selector; every path that returns to the form refills
     * it, and it is null when the project key is blank.
     */
    private List<Issue> testPlans;
    /**
     * One bean per test run of the selected cycle, appended by doGenerateReport; the constructor
     * starts it empty, so an error path still gives the view an empty list rather than null.
     */
    private List<TestPlanReportDisplayBean> testPlanReportBeans;
    private String contextPath;
    private String testPlanKey;
    private String testCycle;
    /**
     * Raw system field ids sent by the form; null when the request carries none.
     */
    private String[] jiraFields;
    private String[] jiraCustomFields;
    /**
     * List copy of jiraFields, built by doShowConfiguration so the view can check which fields
     * were already selected.
     */
    private List<String> jiraListFields;
    private List<String> jiraCustomListFields;
    private String cycleName;
    private String testPlanName;
    private String projectKey;
    private final IssueViewUtil issueViewUtil;
    /**
     * Deduplicated, comma-joined system field ids from doGenerateReport; doGenerateExcelReport
     * splits this string instead of reading jiraFields.
     */
    private String selectedJiraFields;
    /**
     * Same as selectedJiraFields, for custom field ids.
     */
    private String selectedJiraCustomFields;
    private final SynapseConfig synapseConfig;
    private final SynapseFilterService synapseFilterService;
    /**
     * Saved-filter widget data rebuilt by configureFilterComponent on both the configuration page
     * and the report page.
     */
    private SynapseFilterComponentDisplayBean filterComponent;
    /**
     * A second I18nHelper; configureFilterComponent is its only user, for the filter labels, while
     * every other text in the report comes from i18nHelper.
     */
    private final I18nHelper i18n;

    /**
     * All collaborators arrive through the constructor; only testPlanReportBeans is initialised
     * here, and every other field stays null until an action method or setter fills it.
     */
    public TestCycleReportAction(TestPlanService testPlanService, TestRunService testRunService, IssueManager issueManager,
            TestCycleService testCycleService, I18nHelper i18nHelper, IssueViewUtil issueViewUtil,
            ConfigService configService, SynapseConfig synapseConfig, SynapseFilterService synapseFilterService,
            I18nHelper i18n) {
        this.testPlanService = testPlanService;
        this.testRunService = testRunService;
        this.issueManager = issueManager;
        this.testCycleService = testCycleService;
        this.i18nHelper = i18nHelper;
        this.configService = configService;
        this.issueViewUtil = issueViewUtil;
        this.testPlanReportBeans = new ArrayList<TestPlanReportDisplayBean>();
        this.synapseConfig = synapseConfig;
        this.synapseFilterService = synapseFilterService;
        this.i18n = i18n;
    }

    /**
     * Prepares the configuration form and always returns "success".
     */
    public String doShowConfiguration() {
        contextPath = ActionContext.getRequest().getContextPath();
        configureFilterComponent();

        // getting test plans for that project
        String[] projectKey = (String[]) ActionContext.getParameters().get(
                "projectKey");
        this.setProjectKey(projectKey[0]);
        testPlans = getAllTestPlans(projectKey[0]);

        // getParameterValues gives null when the parameter is absent, which is why the copy loop
        // is guarded and the list stays empty in that case.
        jiraFields = ActionContext.getRequest().getParameterValues(
                "jiraFields");
        this.jiraListFields = new ArrayList<String>();
        if (jiraFields != null) {
            for (String field : jiraFields) {
                this.jiraListFields.add(field);
            }
        }
        log.debug("jiraFields :" + jiraFields);

        jiraCustomFields = ActionContext.getRequest().getParameterValues(
            "jiraCustomFields");
        this.jiraCustomListFields = new ArrayList<String>();
        if (jiraCustomFields != null) {
            for (String field : jiraCustomFields) {
                this.jiraCustomListFields.add(field);
            }
        }
        setCommand("success");
        return command;
    }

    /**
     * Fills filterComponent with translated labels, the project id, the "report" category, the
     * test-cycle-report module and the names of the callbacks the view wires to the filter
     * actions. It then loads the logged-in user's saved filters for this project and module. The
     * lookup resolves the project from the projectKey field, so that field must already hold a key
     * that resolves to a project.
     */
    private void configureFilterComponent() {
        Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
        filterComponent = new SynapseFilterComponentDisplayBean(i18n.getText("synapse.filter.component.config.label"));
        filterComponent.setDefaultLabel(i18n.getText("synapse.filter.component.config.default.label"));
        filterComponent.setEditLabel(i18n.getText("synapse.filter.component.config.edit.label"));
        filterComponent.setDeleteLabel(i18n.getText("synapse.filter.component.config.delete.label"));
        filterComponent.setClearLabel(i18n.getText("synapse.filter.component.config.clear.label"));
        filterComponent.setContextPath(contextPath);
        filterComponent.setProjectId(project.getId());
        filterComponent.setCategory("report");
        filterComponent.setModule(SynapseFilterModuleEnum.TEST_CYCLE_REPORT);
        filterComponent.setAddFilterCallback("addTestCycleConfigFilter");
        filterComponent.setEditFilterCallback("editTestCycleConfigFilter");
        filterComponent.setDeleteFilterCallback("deleteTestCycleConfigFilter");
        filterComponent.setClearFilterCallback("clearTestCycleConfigFilter");
        filterComponent.setFilterCallback("filterTestCycleConfig");
        try {
            // The filter service takes the user id as a string, hence String.valueOf on the
            // numeric id.
            ApplicationUser user =  ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            List<SynapseFilterOutputBean> availableFilters = synapseFilterService.getFilters(String.valueOf(user.getId()), project.getId(), 
                SynapseFilterModuleEnum.TEST_CYCLE_REPORT.getName());
            filterComponent.setFilters(availableFilters);
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e);
        }
    }

    /**
     * Validates the request in a fixed order (project key, then test plan, then cycle). Each
     * failure adds a message, reloads the test plans and returns "input", so the form is shown
     * again. For example, testPlanKey "PLAN-1" with testCycle "-1" stops at the third check with
     * the cycle-required message. On success it fills testPlanReportBeans with one bean per run.
     */
    public String doGenerateReport() {
        try {
            this.contextPath = ActionContext.getRequest().getContextPath();
            configureFilterComponent();
            String projectKey = ActionContext.getRequest().getParameter("projectKey");
            if(StringUtils.isBlank(projectKey)) {
                addErrorMessage(i18nHelper.getText("synapse.report.test.cycle.error.tp.required"));
                // The request carried no project key, so the plans are reloaded from whatever the
                // projectKey field already holds.
                testPlans = getAllTestPlans(getProjectKey());
                return "input";
            }
            setProjectKey(projectKey);

            // "-1" is handled the same way as a blank value, as no selection.
            if(StringUtils.isBlank(testPlanKey) || "-1".equals(testPlanKey)){
                addErrorMessage(i18nHelper.getText("synapse.report.test.cycle.error.tp.required"));
                testPlans = getAllTestPlans(getProjectKey());
                return "input";
            }
            if(StringUtils.isBlank(testCycle) || "-1".equals(testCycle)){
                addErrorMessage(i18nHelper.getText("synapse.report.test.cycle.error.tcycle.required"));
                testPlans = getAllTestPlans(getProjectKey());
                return "input";
            }

            Issue testPlan = issueManager.getIssueByCurrentKey(testPlanKey);
            if(testPlan != null){
                // The summary is HTML-escaped because it is shown on the page; a key that resolves
                // to no issue leaves testPlanName unset without failing.
                this.testPlanName = StringEscapeUtils.escapeHtml(testPlan.getSummary());
            }

            // A non-numeric testCycle throws NumberFormatException here, which the general catch
            // below turns into the form with an error message.
            TestCycleOutputBean testCycleBean = testCycleService.getCycle(Integer.parseInt(testCycle));
            if(testCycleBean != null){
                this.cycleName = testCycleBean.getName();
            }
            //get all test runs for that
            List<TestRunOutputBean> testRuns =  testRunService.getTestRuns(Integer.valueOf(Integer.parseInt(testCycle)));
            // Empty lists let the per-run field loops below do nothing when no fields were chosen.
            List<String> filteredFieldIds = Collections.emptyList();
            
            if (jiraFields != null && jiraFields.length > 0) {
                filteredFieldIds = Arrays.asList(jiraFields);
                // The HashSet drops duplicate ids before joining, so
                // ["summary","priority","summary"] becomes "summary,priority" or
                // "priority,summary"; set order, not request order, decides the sequence.
                this.selectedJiraFields = StringUtils.join(new HashSet(filteredFieldIds), ",");
            }
            List<String> filteredJiraCustomFields = Collections.emptyList();
            
            if (jiraCustomFields != null && jiraCustomFields.length > 0) {
                filteredJiraCustomFields = Arrays.asList(jiraCustomFields);
                this.selectedJiraCustomFields = StringUtils.join(new HashSet(filteredJiraCustomFields), ",");
            }
            FieldManager fieldManager = ComponentAccessor.getFieldManager();
            // Set before the loop so that a cycle with no runs still returns "success", with an
            // empty bean list.
            setCommand("success");
            for (TestRunOutputBean testRunBean : testRuns) {
                // The test case may be missing; the bean then gets no key and no field values, but
                // still gets the field display names.
                Issue testCase = issueManager.getIssueObject(testRunBean.getTestCaseId());
                TestPlanReportDisplayBean testPlanReportBean = new TestPlanReportDisplayBean();
                testPlanReportBean.setRunId(String.valueOf(testRunBean.getID()));
                testPlanReportBean.setCycleId(String.valueOf(testRunBean.getCycle().getID()));
                if (testCase != null) {
                    testPlanReportBean.setTestPlanKey(testCase.getKey());
                }
                testPlanReportBean.setTestPlanSummary(testRunBean.getSummary());
                testPlanReportBean.setStatus(testRunBean.getStatusKey());
                testPlanReportBean.setLozenge(testRunBean.getLozenge());
                testPlanReportBean.setTester(testRunBean.getTesterDisplayName());
                testPlanReportBean.setExecutedOn(formatTime(testRunBean.getExecutionTime()));
                testPlanReportBean.setEstimate(testRunBean.getEstimate());
                testPlanReportBean.setEffort(testRunBean.getEffort());
                testPlanReportBean.setExecutedBy(testRunBean.getExecutedByDisplayName());
                testPlanReportBean.setTestRunAttachments(testRunBean.getAttachments());
                testPlanReportBean.setComments(testRunBean.getComment());
                testPlanReportBean.setType(testRunBean.getType());
                for (String id : filteredFieldIds) {
                    // Ids that FieldManager cannot resolve are skipped, so a stale or unknown id
                    // never adds a column.
                    Field field = fieldManager.getField(id);
                     log.debug("field : " + field);
                    if(field == null){
                        continue;
                    }
                    testPlanReportBean.addKeyDisplayName(field.getId(), field.getName());
                    // grab value from test case and add to bean
                    if (testCase != null) {
                        Object value = PluginUtil.getFieldValue(testCase, field, getDateTimeFormatter());
                        String stringValue = getString(value);
                        // The description is passed through issueViewUtil, so the page shows it
                        // rendered rather than as raw markup.
                        if(field.getId().equals("description")){
                            stringValue = getDescriptionHtml("description", stringValue, testCase);
                        }
                        testPlanReportBean.addValue(field.getId(), stringValue);
                    }
                }
                for (String id : filteredJiraCustomFields) {
                    // Custom fields are resolved by id through CustomFieldManager; unresolved ids
                    // are skipped just like system fields.
                    CustomField field = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(id);
                    if(field == null){
                        continue;
                    }
                    testPlanReportBean.addKeyDisplayName(field.getId(), field.getName());
                    if(testCase != null) {
                        CustomFieldType fieldType = field.getCustomFieldType();
                        // Multi-value field types whose value is a Collection are joined with
                        // commas by getStringRepresentation; every other value falls back to
                        // toString through getString.
                        if(fieldType instanceof MultipleCustomFieldType){
                            if(field.getValue(testCase) instanceof Collection) {
                                testPlanReportBean.addValue(field.getId(), getStringRepresentation((Collection)field.getValue(testCase)));    
                            }else{
                                testPlanReportBean.addValue(field.getId(), getString(field.getValue(testCase)));
                            }
                        }else{
                            testPlanReportBean.addValue(field.getId(), getString(field.getValue(testCase)));
                        }
                    }
                }
                 testPlanReportBeans.add(testPlanReportBean);
                 setCommand("success");
            }         
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            addErrorMessage("Unexpected error, please try again");
            testPlans = getAllTestPlans(getProjectKey());
            setCommand("input");
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            addErrorMessage("Unexpected error, please try again");
            testPlans = getAllTestPlans(getProjectKey());
            setCommand("input");
        }
        return command;
    }
        
    
    /**
     * Streams the report as comma-separated UTF-8 text under an .xls file name and returns NONE,
     * so no view is rendered after the body is written; any failure returns "error" instead. It
     * relies on testPlanKey, testCycle and the selectedJira* strings arriving as request values.
     */
    public String doGenerateExcelReport() {
        HttpServletResponse response = ServletActionContext.getResponse();
        // With this value, the "SynapseStandard" branch in populateRecord is never taken, so every
        // step row repeats the full run columns.
        String standard = "CSVStandard";
        response.setContentType("application/xls");
        response.setHeader("Content-Disposition",
                "attachment; filename=\"TestCycleReport.xls\"");
        try {
            this.contextPath = ActionContext.getRequest().getContextPath();
            // Unlike doGenerateReport, nothing here checks for a missing plan or cycle; a null
            // issue, null cycle or bad number throws, and the catch block returns "error".
            Issue testPlan = issueManager.getIssueByCurrentKey(testPlanKey);
            this.testPlanName = testPlan.getSummary();
            TestCycleOutputBean testCycleBean = testCycleService.getCycle(Integer.parseInt(testCycle));
            this.cycleName = testCycleBean.getName();
            // The writer must exist before populateHeaders and populateRecord run, since they
            // write through the csvWriter field.
            initWriter(response);
            //get all test runs for that
            List<TestRunOutputBean> testRuns = testRunService.getTestRuns(Integer.valueOf(Integer.parseInt(testCycle)));
            List<String> filteredFieldIds = Collections.emptyList();
            List<String> filteredJiraCustomFields = Collections.emptyList();
            // Splitting on "," reverses the join done in doGenerateReport, so the export uses the
            // same field set as the page.
            if (selectedJiraFields != null && selectedJiraFields.length() > 0) {
                filteredFieldIds = Arrays.asList(selectedJiraFields.split(","));
            }
            if (selectedJiraCustomFields != null && selectedJiraCustomFields.length() > 0) {
                filteredJiraCustomFields = Arrays.asList(selectedJiraCustomFields.split(","));
            }
            ConfigMapOutputBean configMapBean = configService.getConfigMapping("synapse.config.testdata");
            // Step data is included only when the "synapse.config.testdata" mapping exists and its
            // value is exactly "true". The same flag goes to both the header and the step rows, so
            // the two keep the same column count.
            boolean showStepData = (configMapBean != null && configMapBean.getValue().equals("true")) ? true : false;
            int estimateStepIDColumn = 0;
            if (testRuns != null) {
                // The returned count is passed on to populateRecord, which uses it to pad step
                // rows when the run columns are not repeated.
                estimateStepIDColumn = populateHeaders(filteredFieldIds, filteredJiraCustomFields, showStepData);
                log.debug("estimateStepIDColumn after cutom added : " + estimateStepIDColumn);
                for (TestRunOutputBean testRunBean : testRuns) {
                    populateRecord(testRunBean, filteredFieldIds, filteredJiraCustomFields, estimateStepIDColumn, standard, showStepData);
                }
            }           
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            addErrorMessage("Unexpected error, please try again");
            testPlans = getAllTestPlans(getProjectKey());
            return "error";
        } finally {
            if(csvWriter != null) {
                try {
                    csvWriter.flush();
                    csvWriter.close();
                } catch (Exception e) {
                    log.debug(e.getMessage(), e);
                    log.error(e.getMessage());
                }
            }
        }
        return NONE;
    }
    
    /**
     * Writes every CSV row for one run. A manual run gets one row per step across all its
     * iterations, or a single "no steps" row when it has no iterations, and an iteration without
     * steps adds its own "no steps" row. Any other run type gets a single row of run columns with
     * no step columns.
     */
    private void populateRecord(TestRunOutputBean testRunBean, List<String> filteredFieldIds, List<String> filteredJiraCustomFields,
            int estimateStepIDColumn,String standard, boolean showStepData) throws Exception {
        Issue testCase = issueManager.getIssueObject(testRunBean.getTestCaseId());
        if (testRunBean.getType().equals(TestRunTypeEnum.MANUAL.getValue())) {
            Collection<TestRunIterationOutputBean> iterations = testRunBean.getTestRunIterations();
            if (iterations == null || iterations.isEmpty()) {
                populateTestRunRecord(testCase, testRunBean, filteredFieldIds, filteredJiraCustomFields);
                writeWithComma(i18nHelper.getText("message.testrun.noteststeps.found"));
                writeEndRecord();
                return;
            }
            for (TestRunIterationOutputBean iteration : iterations) {
                Collection<TestRunStepOutputBean> testRunSteps = iteration.getTestRunSteps();
                if (testRunSteps == null || testRunSteps.size() <= 0) {
                    populateTestRunRecord(testCase, testRunBean, filteredFieldIds, filteredJiraCustomFields);
                    writeWithComma(i18nHelper.getText("message.testrun.noteststeps.found"));
                    writeEndRecord();
                    continue;
                }
                // The counter restarts for each iteration, so step numbers count within an
                // iteration, not across the whole run.
                int counter = 1;
                for (TestRunStepOutputBean step : testRunSteps) {
                    // In the "SynapseStandard" layout only the first step of an iteration writes
                    // the run columns; later steps write estimateStepIDColumn empty cells instead,
                    // e.g. 15 blanks when the header reported 15.
                    if (standard.equals("SynapseStandard")) {
                        if (counter > 1) {
                            for (int i = 0; i < estimateStepIDColumn; i++) {
                                if (i == 0) {
                                    writeFirstData("");
                                } else {
                                    writeWithComma("");
                                }
                            }
                        } else {
                            populateTestRunRecord(testCase, testRunBean, filteredFieldIds, filteredJiraCustomFields);
                        }
                    } else
                        populateTestRunRecord(testCase, testRunBean, filteredFieldIds, filteredJiraCustomFields);
                    // An iteration named "Default", in any letter case, is shown with a blank
                    // name.
                    String iterationName = iteration.getName().equalsIgnoreCase(
                            "Default") ? "" : iteration.getName();
                    // The cast requires every step returned for a manual run to be a
                    // TestRunStepDisplayBean.
                    populateTestSteps(iterationName, counter, (TestRunStepDisplayBean) step,showStepData);
                    counter++;
                    writeEndRecord();
                }
            }
        } else {
            populateTestRunRecord(testCase, testRunBean, filteredFieldIds, filteredJiraCustomFields);
            writeEndRecord();
        }
    }

    /**
     * Cuts a non-blank string longer than the limit and appends " ..."; for example "abcdef" with
     * limit 3 gives "abc ...". Blank, null and short strings come back unchanged.
     */
    public String truncateString(String sourceString, int lengthToDispay) {
        if (StringUtils.isNotBlank(sourceString)
                && sourceString.length() > lengthToDispay) {
            if (lengthToDispay > sourceString.length())
                return sourceString.substring(0, lengthToDispay);
            else
                return sourceString.substring(0, lengthToDispay) + " ...";

        } else
            return sourceString;
    }

    /**
     * Writes the step columns after the run columns: iteration name, step number, step, optional
     * step data, expected result, translated result, actual result, defects and attachments. This
     * matches the trailing headers written by populateHeaders, so the showStepData flag must be
     * the same in both places.
     */
    private void populateTestSteps(String iterationName, int counter, TestRunStepDisplayBean step, boolean showStepData)
    throws IOException{
            writeWithComma(iterationName);
            writeWithComma(counter);
            writeWithComma(getString(step.getStepRaw()));
            if (showStepData) {
                writeWithComma(getString(step.getStepDataRaw()));
            }
            writeWithComma(getString(step.getExpectedResultRaw()));
            writeWithComma(getString(i18nHelper.getText(step.getStatusKey())));
            writeWithComma(getString(step.getActualResultRaw()));
        
            Collection<IssueWrapperBean> stepBugs = step.getTestRunStepBugsWrapper();
            String temp = "";
            // Bug keys are joined with a trailing space each, e.g. "BUG-1 BUG-2 "; with no bugs
            // the translated no-bugs label fills the cell.
            if(stepBugs != null && stepBugs.size() > 0 ) {
                for (IssueWrapperBean bug : stepBugs) {
                     temp = temp + bug.getKey() + " "; 
                }
            }else{
                temp = i18nHelper.getText("synapse.report.test.cycle.label.no.bugs"); 
            }
        
            writeWithComma(temp);
            Collection<TestRunAttachmentOutputBean> testStepAttachments = step.getTestRunStepAttachments();
        
            temp = "";
            if(testStepAttachments != null && testStepAttachments.size() > 0){
                for (TestRunAttachmentOutputBean attachment : testStepAttachments) {
                     // Each attachment becomes "name(url)" followed by "\n\r" inside one cell; the
                     // download link is built from the jira.baseurl property and the attachment
                     // id.
                     String url = this.getBaseUrl() + "/plugins/servlet/downloadTRAttachment?attachmentId=" + attachment.getID();
                     temp = temp + getString(attachment.getFileName() + "(" + url + ")\n\r");
                 }
                 writeWithComma(temp);
            }else{
                 writeWithComma(i18nHelper.getText("message.testrun.noattachments.found"));
            }
        
        }
         
      /**
       * Writes the run columns in the same order as the leading headers of populateHeaders. The
       * time-tracking columns are checked against the same isTimeTrackingEnabled flag, and system
       * and custom field cells are written only for ids that resolve, just as their headers are,
       * so data rows stay aligned with the header row.
       */
      private void populateTestRunRecord(Issue testCase, TestRunOutputBean testRunBean,
            List<String> filteredFieldIds, List<String> filteredJiraCustomFields) throws IOException {
        FieldManager fieldManager = ComponentAccessor.getFieldManager();
        if(testCase != null){
            // The first cell combines key and summary, e.g. "TC-7 Login works"; it is left empty
            // when the test case is missing.
            writeFirstData(testCase.getKey() + " " + testCase.getSummary());
        }else {
            writeFirstData("");
        }
        writeWithComma(getString(i18nHelper.getText(testRunBean.getStatusKey())));
        writeWithComma(getString(testRunBean.getTesterDisplayName()));
        writeWithComma(getString(testRunBean.getExecutedByDisplayName()));
        writeWithComma(getString(formatTime(testRunBean.getExecutionTime())));
        if(isTimeTrackingEnabled()){
            writeWithComma(getString(testRunBean.getEstimateAsString()));
            // A null or non-positive estimate leaves the second cell empty; otherwise the value is
            // divided by 60, so 120 is written as 2.
            if(testRunBean.getEstimate() != null && testRunBean.getEstimate() > 0) {
                writeWithComma(getString(testRunBean.getEstimate() / 60));
            }
            else {
                writeWithComma("");
            }
            writeWithComma(getString(testRunBean.getEffortAsString()));
            if(testRunBean.getEffort() != null && testRunBean.getEffort() > 0) {
                writeWithComma(getString(testRunBean.getEffort() / 60));
            }
            else {
                writeWithComma("");
            }
        }
        List<Issue> bugs = testRunBean.getDefects();
        String temp = "";
        if(bugs != null && bugs.size() > 0) {
            for (Issue bug : bugs) {
                 temp = temp + bug.getKey() + " ";
             }
        }else{
            temp = i18nHelper.getText("synapse.report.test.cycle.label.no.bugs");
        }
        writeWithComma(temp);
                
        temp = "";
        Collection<TestRunAttachmentOutputBean> attachments = testRunBean.getAttachments();
        if(attachments!= null && attachments.size() > 0) {
            for (TestRunAttachmentOutputBean attachment : attachments) {
               String url = this.getBaseUrl() + "/plugins/servlet/downloadTRAttachment?attachmentId=" + attachment.getID();
               temp = temp + getString(attachment.getFileName() + "(" + url + ")\n\r");
            }
            writeWithComma(temp);
        }else{
            writeWithComma(i18nHelper.getText("message.testrun.noattachments.found"));
        }
                //comment
        writeWithComma(getString(testRunBean.getComment()));
                
        // Any type other than manual is labelled as automation.
        if(testRunBean.getType().equals(TestRunTypeEnum.MANUAL.getValue())){
            writeWithComma(i18nHelper.getText("synapse.common.label.manual"));        
        } else {
            writeWithComma(i18nHelper.getText("synapse.common.label.automation"));
        }

        for (String id : filteredFieldIds) {
            Field field = fieldManager.getField(id);
            if(field != null) {
                if (testCase != null) {
                    writeWithComma(getString(PluginUtil.getFieldValue(testCase, field, getDateTimeFormatter())));
                } else { 
                    // Without a test case, an empty cell still holds the column, so the later
                    // cells do not shift left.
                    writeWithComma("");
                }
            }
        }
                
        for (String id : filteredJiraCustomFields) {
            CustomField field = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(id);
            if(field != null) {
                CustomFieldType fieldType = field.getCustomFieldType();
                if(testCase != null) {
                    if(fieldType instanceof MultipleCustomFieldType){
                        if(field.getValue(testCase) instanceof Collection) {
                            writeWithComma(getStringRepresentation((Collection)field.getValue(testCase)));    
                        } else {
                            writeWithComma(getString(field.getValue(testCase)));
                        }
                    } else {
                        writeWithComma(getString(field.getValue(testCase)));
                    }
                } else {
                    writeWithComma("");
                }
            }
        }
        
    }

    /**
     * Writes the header row and returns a column count. The count starts at 13 and gains one for
     * each system or custom field id that resolves. For example, two resolvable system fields and
     * one resolvable custom field return 16. Unresolvable ids add neither a header nor to the
     * count.
     */
    private int populateHeaders(List<String> filteredFieldIds,
            List<String> filteredJiraCustomFields, boolean showStepData) throws Exception {
        FieldManager fieldManager = ComponentAccessor.getFieldManager();
        CustomFieldManager cfManager = ComponentAccessor.getCustomFieldManager();
        
        writeFirstData(i18nHelper.getText("synapse.report.test.cycle.header.test.case"));
        writeWithComma(i18nHelper.getText("synapse.report.test.cycle.header.result"));
        writeWithComma(i18nHelper.getText("synapse.report.test.cycle.header.tester"));
        writeWithComma(i18nHelper.getText("synapse.report.test.cycle.header.executed.by"));
        writeWithComma(i18nHelper.getText("synapse.report.test.cycle.header.exec"));
        if(isTimeTrackingEnabled()){
            writeWithComma(i18nHelper.getText("synapse.common.label.estimate"));
            writeWithComma(i18nHelper.getText("synapse.common.label.estimate.minutes"));
            writeWithComma(i18nHelper.getText("synapse.common.label.effort"));
            writeWithComma(i18nHelper.getText("synapse.common.label.effort.minutes"));
        }
        writeWithComma(i18nHelper.getText("synapse.report.test.cycle.header.bug"));
        writeWithComma(i18nHelper.getText("synapse.report.test.cycle.header.attachments"));
        writeWithComma(i18nHelper.getText("synapse.common.label.comments"));
        writeWithComma(i18nHelper.getText("synapse.common.label.test.type"));
        int estimateStepIDColumn = 13;
        
        for (String id : filteredFieldIds) {
            Field field = fieldManager.getField(id);
            if (field != null) {
                writeWithComma(field.getName());
                estimateStepIDColumn++;
            }
        }
        
        for (String id : filteredJiraCustomFields) {
            CustomField field = cfManager.getCustomFieldObject(id);
            if (field != null) {
                writeWithComma(field.getName());
                estimateStepIDColumn++;
            }
        }
        
        
        // Step headers always follow the field columns, so they sit after the run columns in every
        // row.
        writeWithComma(i18nHelper.getText("synapse.test.params.iterations.label.seq.number"));
        writeWithComma(i18nHelper.getText("synapse.web.testrunstep.column.step") + " " + i18nHelper.getText("synapse.common.label.hash"));
        writeWithComma(i18nHelper.getText("synapse.web.testrunstep.column.step"));
        if (showStepData)
            writeWithComma(i18nHelper.getText("synapse.web.testrunstep.column.stepdata"));
        writeWithComma(i18nHelper.getText("synapse.web.testrunstep.column.expectedresult"));
        writeWithComma(i18nHelper.getText("synapse.web.testrunstep.column.result"));
        writeWithComma(i18nHelper.getText("synapse.web.testrunstep.column.actualresult"));
        writeWithComma(i18nHelper.getText("synapse.web.testrunstep.column.defect"));
        writeWithComma(i18nHelper.getText("synapse.web.testrunstep.label.attachments"));
        writeEndRecord();
        
        return estimateStepIDColumn;
    }

    /**
     * Returns null, not an empty list, for a blank key, so callers and the view must handle a null
     * plan list.
     */
    private List<Issue> getAllTestPlans(String projectKey){
        log.debug("Retrieving test plans for Test  the project with key :" + projectKey);
        if(StringUtils.isNotBlank(projectKey)) {
            List<Issue> allTestPlans = testPlanService.getTestPlans(projectKey);
            log.debug("Returning test plans :" + allTestPlans);
            return allTestPlans;
        }else{
            return null;
        }
    }

    /**
     * Offers the non-custom navigable fields the logged-in user can see, skipping those whose
     * column CSS class is "environment" in any case. It returns null when FieldManager throws
     * FieldException. The result is a HashSet, so it has no fixed order.
     */
    public Set<NavigableField> getFilteredJiraFields() {
        try {
            FieldManager fieldManager = ComponentAccessor.getFieldManager();
            Set<NavigableField> allJiraFields = fieldManager.getAvailableNavigableFields(getLoggedInUser());
            Set<NavigableField> filteredFields = new HashSet<NavigableField>();
            for (NavigableField field : allJiraFields) {
                if (fieldManager.isCustomField(field)) {
                    continue;
                }
                String cssClass = field.getColumnCssClass();
                log.debug("cssClass : " + cssClass);
                if (cssClass.equalsIgnoreCase("environment")) {
                    continue;
                }
                filteredFields.add(field);
            }
            return filteredFields;
        } catch (FieldException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
        }
        return null;
    }

    /**
     * Offers only custom fields whose type key starts with the built-in Jira custom field type
     * prefix, excluding text-area and cascading-select types. Null entries are skipped, and any
     * exception makes the method return null.
     */
    public List<CustomField> getFilteredJiraCustomFields() {
        try {
            CustomFieldManager fieldManager = ComponentAccessor.getCustomFieldManager();
            List<CustomField> allJiraCustFields = fieldManager.getCustomFieldObjects();
            List<CustomField> filteredFields = new ArrayList<CustomField>();
            for (CustomField customField : allJiraCustFields) {
                if (customField != null) {
                    CustomFieldType cfType = customField.getCustomFieldType();
                    if (cfType.getKey().startsWith("com.atlassian.jira.plugin.system.customfieldtypes")
                            && !(cfType instanceof TextAreaCFType) && !(cfType instanceof CascadingSelectCFType)) {
                        filteredFields.add(customField);
                    }
                }
            }
            return filteredFields;
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
        }
        return null;
    }
    
    /**
     * The flag is read from SynapseConfig on every call, so headers and rows check it separately
     * within one export.
     */
    public boolean isTimeTrackingEnabled(){
        return synapseConfig.isTimeTrackingEnabled();
        
    }

    /**
     * Renders the value with the issue's renderer settings; doGenerateReport uses it only for the
     * description field.
     */
    public String getDescriptionHtml(String field, String value, Issue issue) {
        return issueViewUtil.getRenderedContent(field, value, issue);
    }

    public List<Issue> getTestPlans() {
        return testPlans;
    }

    public String getContextPath() {
        return contextPath;
    }

    public String getTestPlanKey() {
        return testPlanKey;
    }

    public void setTestPlanKey(String testPlanKey) {
        this.testPlanKey = testPlanKey;
    }

    public String getTestCycle() {
        return testCycle;
    }

    public void setTestCycle(String testCycle) {
        this.testCycle = testCycle;
    }

    public String getCycleName() {
        return cycleName;
    }

    public void setCycleName(String cycleName) {
        this.cycleName = cycleName;
    }

    public String getTestPlanName() {
        return testPlanName;
    }

    public void setJiraFields(String[] jiraFields) {
        this.jiraFields = jiraFields;
    }

    public void setJiraCustomFields(String[] jiraCustomFields) {
        this.jiraCustomFields = jiraCustomFields;
    }


    public String[] getJiraFields() {
        return jiraFields;
    }

    public String[] getJiraCustomFields() {
        return jiraCustomFields;
    }

    public List<TestPlanReportDisplayBean> getTestPlanReportBeans() {
        return testPlanReportBeans;
    }

    /**
     * Puts a comma before every element and then drops the first character. For example, ["a","b"]
     * becomes ",a,b" and then "a,b", and ["x"] becomes "x". An empty collection, or one whose only
     * element prints as empty, gives "".
     */
    private String getStringRepresentation(Collection collection) {
        StringBuffer value = new StringBuffer("");
        for (Object object : collection) {
            value.append(","); // add comma to break each value from each other
            value.append(object.toString());
        }
        return value.toString().trim().length() > 1 ? value.toString().substring(1) : "";
    }

    /**
     * Turns null into an empty string so that every cell and bean value is non-null text.
     */
    private String getString(Object object) {
        if(object == null) {
            return "";
        }
        return object.toString();
    }
    
    /**
     * Formats with the logged-in user's preferences in the COMPLETE style; a null timestamp gives
     * an empty string instead of reaching toDate.
     */
    private String formatTime(Timestamp timeStamp){
        if(timeStamp != null){
            return getDateTimeFormatter().forLoggedInUser().withStyle(DateTimeStyle.COMPLETE).format(toDate(timeStamp));
        }else{
            return "";
        }
    }
    
    /**
     * Keeps millisecond precision only; a null timestamp throws, which is why formatTime checks
     * for null first.
     */
    public static Date toDate(Timestamp timestamp) {
        long milliseconds = timestamp.getTime();
        return new Date(milliseconds);
    }


    /**
     * Base for the attachment download links written into the export.
     */
    public String getBaseUrl() {
        return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    }

    public String getSelectedJiraFields() {
        return selectedJiraFields;
    }

    public void setSelectedJiraFields(String selectedJiraFields) {
        this.selectedJiraFields = selectedJiraFields;
    }

    public String getSelectedJiraCustomFields() {
        return selectedJiraCustomFields;
    }

    public void setSelectedJiraCustomFields(String selectedJiraCustomFields) {
        this.selectedJiraCustomFields = selectedJiraCustomFields;
    }
    
    /**
     * Writer shared by all the CSV helpers for one export; it stays null until initWriter runs,
     * and the finally block in doGenerateExcelReport checks for that.
     */
    CsvWriter csvWriter = null;

    /**
     * Opens the response stream only on the first call, so a repeated call cannot write the marker
     * bytes twice.
     */
    private void initWriter(HttpServletResponse response) throws IOException {
       if(csvWriter == null) {
           OutputStream os = response.getOutputStream();
           // UTF-8 byte order mark
            os.write(239);
            os.write(187);
            os.write(191);
           // The marker bytes were written straight to the stream before it is wrapped, so they
           // come before the first header cell; CsvWriter then takes care of commas and quoting.
           csvWriter = new CsvWriter(os, ',', StandardCharsets.UTF_8);
       }
    }
    
   private CsvWriter getWriter() {
       return csvWriter;
   }
    
    /**
     * Writes one cell; CsvWriter adds the comma before every cell after the first in a record, so
     * this and writeWithComma behave identically.
     */
    private void writeFirstData(Object value) throws IOException {
        getWriter().write(getString(value));
    }
   
    private void writeWithComma(Object value) throws IOException {
        getWriter().write(getString(value));
    }
    
    /**
     * Ends the current row; the next cell written starts a new record.
     */
    private void writeEndRecord() throws Exception {
        getWriter().endRecord();
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public List<String> getJiraListFields() {
        return jiraListFields;
    }

    public void setJiraListFields(List<String> jiraListFields) {
        this.jiraListFields = jiraListFields;
    }

    public List<String> getJiraCustomListFields() {
        return jiraCustomListFields;
    }

    public void setJiraCustomListFields(List<String> jiraCustomListFields) {
        this.jiraCustomListFields = jiraCustomListFields;
    }
    public SynapseFilterComponentDisplayBean getFilterComponent() {
        return filterComponent;
    }
}
