/*
 * Runs a bulk import of test case and requirement issues on a worker thread, reporting progress
 * through a per-user status key in the active-job service. run() first creates or updates every
 * bean's issue, which writes issue ids and keys back onto the beans and stores a
 * record-number-to-issue-id map on the shared response bean. It then adds test case extras (steps,
 * requirement links, suite links, estimates) and finally links records to one another by record
 * number. Failures at any stage become CreateFailureBean rows, and if there are any, an HTML
 * report is rendered and its path is stored on the job entry.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.ActiveJobInputBean;
import com.zalviria.synapse.bean.ActiveJobOutputBean;
import com.zalviria.synapse.bean.CreateFailureBean;
import com.zalviria.synapse.bean.ImportBean;
import com.zalviria.synapse.bean.ImportResponseBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.helper.CustomFieldHelper;
import com.zalviria.synapse.helper.JiraFieldHelper;
import com.zalviria.synapse.helper.SynapseFieldHelper;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.ActiveJobService;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.service.TestSuiteService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Meant to be handed to a thread: all work happens in run(), and the helpers that populate fields
 * only exist after run() has begun.
 */
public class CreateOrUpdateImportIssue implements Runnable{

    private static final Logger log = Logger.getLogger(CreateOrUpdateImportIssue.class);
    private TestStepService testStepService;
    private final TestSuiteService testSuiteService;
    private ConfigService configService;
    private ActiveJobService statusService;
    private TestRunService testRunService;
    private final TestCaseToRequirementLinkService tcrLinkService;
    private IssueManager issueManager;
    private SynapseConfig synapseConfig;
    private I18nHelper i18nHelper;
    private ApplicationUser loggedInUser;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private JiraFieldHelper jiraFieldHelper;
    private SynapseFieldHelper synapseFieldHelper;
    private CustomFieldHelper customFieldHelper;
    /**
     * Stays null until the first failure is recorded; run() treats null or empty as "no report
     * needed".
     */
    protected List<CreateFailureBean> createFailureBeans = null;
    /**
     * Shared with the caller: supplies the test case and requirement beans and receives the
     * record-number map that linkRecords reads back.
     */
    private ImportResponseBean importBeans = null;
    private String testSuiteId;
    private int totalRecords = 0;
    protected String importProject;
    private String dateFormat;
    private IssueIndexingService issueIndexingService;
    private RequirementService requirementService;
    private PermissionUtil permissionUtil;
    private static final String IMPORT_ERROR_REPORT_VIEW = "/templates/web/importer/importer-body-success.vm";


    /**
     * The authentication context field is taken from ComponentAccessor rather than from the
     * matching parameter. The field helpers are built later, in run(), because they need the
     * context after the user has been set.
     */
    public CreateOrUpdateImportIssue(I18nHelper i18nHelper, IssueManager issueManager,
                               TestStepService testStepService, SynapseConfig synapseConfig,
                               TestCaseToRequirementLinkService tcrLinkService,
                               TestSuiteService testSuiteService,
                               JiraAuthenticationContext jiraAuthenticationContext,
                               ConfigService configService,  ActiveJobService statusService,
                               TestRunService testRunService, ImportResponseBean importBeans,
                               String testSuiteId, ApplicationUser loggedInUser,
                               String importProject, String dateFormat, IssueIndexingService issueIndexingService,
                               RequirementService requirementService,
                               PermissionUtil permissionUtil) {
        this.i18nHelper = i18nHelper;
        this.issueManager = issueManager;
        this.testStepService = testStepService;
        this.synapseConfig = synapseConfig;
        this.tcrLinkService = tcrLinkService;
        this.testSuiteService = testSuiteService;
        this.importProject = importProject;
        this.jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        this.dateFormat = dateFormat;
        this.testSuiteId =testSuiteId;
        this.statusService = statusService;
        this.testRunService = testRunService;
        this.synapseFieldHelper = new SynapseFieldHelper();
        this.configService = configService;
        this.importBeans = importBeans;
        this.loggedInUser = loggedInUser;
        this.issueIndexingService = issueIndexingService;
        this.requirementService = requirementService;
        this.permissionUtil = permissionUtil;
    }



    /**
     * Stages run in a fixed order because each needs the previous one's output: issue ids and keys
     * set on the beans by createOrUpdateIssues, and the record map stored on importBeans. Progress
     * moves from below 0.95 during creation to 0.95, 0.96, and then 1 if there were failures.
     */
    @Override
    public void run() {
        // The authentication context is held per thread, so the importing user must be set here so
        // that Jira calls on this worker thread act as that user.
        jiraAuthenticationContext.setLoggedInUser(loggedInUser);
        jiraFieldHelper = new JiraFieldHelper(this.jiraAuthenticationContext, dateFormat, importProject);
        customFieldHelper = new CustomFieldHelper(this.jiraAuthenticationContext, dateFormat, importProject);
        List<ImportBean> allIssues = createOrUpdateIssues();
        log.debug("create or update issues done");

        // One key per user, e.g. "com.zalviria.synapse.importtc.status:admin" for user key
        // "admin", so each user tracks a single import at a time.
        String statusKey = "com.zalviria.synapse.importtc.status"+":"+loggedInUser.getKey();
        try {
            // Each stage has its own try block, so a failure in updating status after one stage
            // does not skip the next stage.
            addTestCaseFeatures(allIssues);
            log.debug("create or update issues done");
            statusService.updateValueForGivenKey(statusKey, "0.95");

        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
        }

        try {
            linkRecords(allIssues);
            statusService.updateValueForGivenKey(statusKey, "0.96");

        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
        }

        // Without failures, no report is written and the status stays at 0.96 until the key is
        // deleted below.
        if (createFailureBeans != null && createFailureBeans.size() > 0) {
            generateErrorReport(statusKey);
            try {
                statusService.updateValueForGivenKey(statusKey, "1");
            } catch (InvalidDataException e) {
                log.debug(e.getMessage(), e);
            }
        }

        try {
            // Keeps the final status readable for 15 seconds before the key is removed, so a
            // polling client can see the end state.
            Thread.sleep(15000);
        } catch (InterruptedException e) {
            log.debug(e.getMessage(), e);
        }

        try {
            statusService.deleteKey(statusKey);
        } catch (InvalidDataException e) {
            log.debug("Import test case - update status excption : " + e.getMessage(), e);
        }
    }

    /**
     * Renders the failure list through the Velocity template and writes the HTML to a file. It
     * then records that file's absolute path on the job entry with value "1", so the job's status
     * points at the report.
     */
    private void generateErrorReport(String statusKey) {
        log.debug("generateErrorReport starts:");
        String filePath = "";
        // The relative file name is the status key itself, so it resolves against the JVM working
        // directory, and a later import by the same user reuses the same file.
        File errorReportFile = new File(statusKey);
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("createFailureBeans", createFailureBeans);
        velocityParams.put("i18n", i18nHelper);
        try {
            ActiveJobOutputBean jobOutputBean = statusService.getJobDetails(statusKey);
            String returnURL = "";
            if (jobOutputBean.getUrl() != null) {
                // Drops the first character of the stored job URL before passing it to the
                // template as returnURL; if no URL is stored, returnURL stays empty.
                returnURL = jobOutputBean.getUrl().substring(1);
            }
            velocityParams.put("returnURL", returnURL);
        } catch (InvalidDataException e1) {
            log.debug(e1.getMessage(), e1);
        }
        velocityParams.put("baseUrl", ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL));

        if (log.isDebugEnabled()) {
            log.debug("VelocityParams :" + velocityParams);
        }

        VelocityManager vm = ComponentAccessor.getVelocityManager();

        // Produces the report HTML from the failure beans, the i18n helper, returnURL and the Jira
        // base URL placed in the parameter map above.
        String html = vm.getEncodedBody("", IMPORT_ERROR_REPORT_VIEW, null, velocityParams);
        if (log.isDebugEnabled()) {
            log.debug("Returning html : " + html);
        }

        if (!errorReportFile.exists()) {
            try {
                errorReportFile.createNewFile();
            } catch (IOException e) {
                log.debug("Import test case - error report file generation excption : " + e.getMessage(), e);
            }
        }
        try {
            if (log.isDebugEnabled()) {
                log.debug("errorReportFile.getAbsoluteFile() : " + errorReportFile.getAbsoluteFile());
            }
            // The path is captured before writing, so the job entry gets a path even if the write
            // below fails.
            filePath = errorReportFile.getAbsoluteFile().toString();
            // try-with-resources closes both writers, flushing the buffer to the file even when
            // write throws.
            try (FileWriter fw = new FileWriter(errorReportFile.getAbsoluteFile());
                 BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(html);
            }
        } catch (IOException e) {
            log.debug("Import test case - error report file generation excption : " + e.getMessage(), e);
        }

        ActiveJobInputBean activeJobBean = new ActiveJobInputBean();
        activeJobBean.setKey(statusKey);
        activeJobBean.setValue("1");
        activeJobBean.setFilePath(filePath);
        try {
            statusService.updateActiveJobBean(activeJobBean);
        } catch (InvalidDataException e) {
            log.debug("Import test case - update status excption : " + e.getMessage(), e);
        }

        log.debug("Test cases has been created successfully");
    }

    /**
     * Handles cross-references between imported rows. Each bean lists record numbers it should
     * link to, and these are turned into issues through the map built by createOrUpdateIssues. The
     * action depends on the type pair: a test case linking to a requirement, a requirement linking
     * to a test case, or a requirement linking to a requirement. Test-case-to-test-case pairs do
     * nothing.
     */
    private void linkRecords(List<ImportBean> allIssues) {
        Map<Integer, Long> recordNoToIssueIdMap = importBeans.getRecordNoToIssueIdMap();
        IssueConstant testCaseIssueConstant = ComponentAccessor.getConstantsManager()
                .getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.TEST_CASE.getName());
        IssueConstant requirementIssueConstant = ComponentAccessor.getConstantsManager()
                .getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.REQUIREMENT.getName());
        for (ImportBean importBean : allIssues) {
            if(importBean.getRecordToLink() != null) {
                List<Integer> recordsToLink = importBean.getRecordToLink();
                for (Integer record : recordsToLink) {
                    // Records whose create or update failed have no entry here; issues that cannot
                    // be resolved are skipped by the null check below.
                    Long issueId = recordNoToIssueIdMap.get(record);
                    Issue issue = issueManager.getIssueObject(issueId);
                    if(issue != null) {
                        // A test case row naming a requirement row: the requirement's key is
                        // linked to the test case identified by this bean's key.
                        if(importBean.getSynapseIssueType().equals(testCaseIssueConstant.getName()) && issue.getIssueType().getName().equals(requirementIssueConstant.getName())) {
                            List<String> reqs = new ArrayList<>();
                            reqs.add(issue.getKey());
                            try {
                                tcrLinkService.linkRequirement(importBean.getKey(), reqs);
                            } catch (InvalidDataException e) {
                                addErrorToFailureBean(importBean, issue, i18nHelper.getText("synapse.import.error.issue.requirement.linkfailure"),e.getMessage());
                                log.debug("Import test case excption : " + e.getMessage(), e);
                            }
                        }

                        // The reverse direction: the bean is the requirement, so its key is the
                        // one linked to the test case issue.
                        if (importBean.getSynapseIssueType().equals(requirementIssueConstant.getName()) && issue.getIssueType().getName().equals(testCaseIssueConstant.getName())) {
                            List<String> reqs = new ArrayList<>();
                            reqs.add(importBean.getKey());
                            try {
                                tcrLinkService.linkRequirement(issue.getKey(), reqs);
                            } catch (InvalidDataException e) {
                                addErrorToFailureBean(importBean, issue, i18nHelper.getText("synapse.import.error.issue.requirement.linkfailure"),e.getMessage());
                            }
                        }

                        // Requirement to requirement: the bean's issue becomes the parent and the
                        // referenced issue becomes its child.
                        if(importBean.getSynapseIssueType().equals(requirementIssueConstant.getName()) && issue.getIssueType().getName().equals(requirementIssueConstant.getName())) {
                            try {
                                requirementService.addChild(importBean.getIssueId(), issue.getId());
                            } catch (InvalidDataException e) {
                                addErrorToFailureBean(importBean, issue, i18nHelper.getText("synapse.import.error.issue.requirement.linkfailure"),e.getMessage());

                            }
                        }


                    }
                }
            }
        }

    }

    /**
     * Appends one failure row, creating the list lazily. The issue key is filled in only when an
     * issue exists, so a failed create shows the record number and summary without a key.
     */
    private void addErrorToFailureBean(ImportBean importBean, Issue issue, String errorReason, String message) {
        log.debug("writing error bean - starts");
        if (createFailureBeans == null) {
            createFailureBeans = new ArrayList<>();
        }
        CreateFailureBean failureBean = new CreateFailureBean();
        failureBean.setRecordCount(importBean.getRecordNo());
        failureBean.setSummary(importBean.getSummary());
        failureBean.setFailureReason(errorReason);
        failureBean.setFailureException(message);
        if(issue != null) {
            failureBean.setIssueKey(issue.getKey());
        }
        createFailureBeans.add(failureBean);
        log.debug("writing error bean - ends");
    }

    /**
     * Adds test-case-only data to each test case issue created or updated above; requirement beans
     * are skipped. Steps, requirement links and suite links are tried separately, so one failing
     * does not stop the others. Each failure adds its own row with a reason specific to that step.
     */
    private void addTestCaseFeatures(List<ImportBean> allIssues) {
        // Built once per run and shared by all beans, receiving the same services, user, project
        // and date format as this job.
        TestCaseIssueFeatures testCaseIssueFeatures = new TestCaseIssueFeatures(i18nHelper, issueManager,
                testStepService, synapseConfig, tcrLinkService, testSuiteService, configService, statusService, testRunService, testSuiteId, loggedInUser, importProject, dateFormat, issueIndexingService);
        IssueConstant testCaseIssueConstant = ComponentAccessor.getConstantsManager()
                .getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.TEST_CASE.getName());
        IssueConstant requirementIssueConstant = ComponentAccessor.getConstantsManager()
                .getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.REQUIREMENT.getName());
        for (ImportBean caseBean : allIssues) {
            if(caseBean.getSynapseIssueType().equals(testCaseIssueConstant.getName())) {
                // Looked up by the id set on the bean during creation or update; beans without a
                // usable issue are skipped.
                Issue issue = issueManager.getIssueObject(caseBean.getIssueId());
                if(issue != null) {
                    try {
                        testCaseIssueFeatures.addSteps(caseBean, issue);
                    } catch (InvalidDataException e) {
                        addErrorToFailureBean(caseBean, issue, i18nHelper.getText("synapse.import.error.issue.steps.creation"),e.getMessage());
                    }
                    try {
                        testCaseIssueFeatures.linkRequirement(caseBean, issue);
                    } catch (InvalidDataException e) {
                        addErrorToFailureBean(caseBean, issue, i18nHelper.getText("synapse.import.error.issue.requirement.linkfailure"),e.getMessage());
                    }
                    try {
                        testCaseIssueFeatures.linkTestSuite(caseBean, issue);
                    } catch (InvalidDataException e) {
                        addErrorToFailureBean(caseBean, issue, i18nHelper.getText("synapse.import.error.issue.testsuite.linkfailure"),e.getMessage());
                    }
                    // Not guarded like the calls above: only InvalidDataException is caught there,
                    // and this call has no handler of its own.
                    testCaseIssueFeatures.addEstimation(caseBean, issue);
                }
            }
        }

    }


    /**
     * Creates an issue for each bean without a key and updates the keyed issue for each bean that
     * has one. Results are written back onto the bean (issue id, key, action) for the later
     * stages. Requires run() to have built the field helpers first. Returns test case beans
     * followed by requirement beans, including beans that failed.
     */
    public List<ImportBean> createOrUpdateIssues() {

        if (log.isDebugEnabled()) {
            log.debug("Create or Update the test case starts...");
        }
        String statusKey = "com.zalviria.synapse.importtc.status"+":"+loggedInUser.getKey();
        IssueFactory issueFactory = ComponentAccessor.getIssueFactory();
        ProjectManager projectManager = ComponentAccessor.getProjectManager();
        IssueConstant testCaseIssueConstant = ComponentAccessor.getConstantsManager()
                .getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.TEST_CASE.getName());
        IssueConstant requirementIssueConstant = ComponentAccessor.getConstantsManager()
                .getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.REQUIREMENT.getName());
        List<ImportBean> allIssues = new ArrayList<>();
        // Test case beans come first, so they are always processed before requirement beans.
        if(importBeans.getImportTCBeans() != null) {
            allIssues.addAll(importBeans.getImportTCBeans());
        }
        if(importBeans.getImportReqBeans() != null) {
            allIssues.addAll(importBeans.getImportReqBeans());
        }

        // Incremented once per bean but never read.
        int counter = 2;
        int beanCounter = 0;
        Map<Integer, Long> recordNoToIssueIdMap = new HashMap<>();
        for (ImportBean caseBean : allIssues) {
            beanCounter++;
            try {
                // Progress is the fraction of beans reached. For 20 beans, the 3rd gives 3/20 =
                // 0.15, so 15% and "0.15" is stored. Every band below does the same update, so in
                // effect the status is written whenever the percentage is at least 10 and below
                // 95. The last bean (100%) writes nothing, leaving 0.95 to run(). An empty list
                // never enters the loop, so there is no division by zero.
                Float statusValue = (float) beanCounter / (float) allIssues.size();
                Float statusPercentage = statusValue * 100;

                if (statusPercentage >= 10 && statusPercentage < 20) {
                    statusService.updateValueForGivenKey(statusKey, statusValue.toString());
                } else if (statusPercentage >= 20 && statusPercentage < 30) {
                    statusService.updateValueForGivenKey(statusKey, statusValue.toString());

                } else if (statusPercentage >= 30 && statusPercentage < 40) {
                    statusService.updateValueForGivenKey(statusKey, statusValue.toString());

                } else if (statusPercentage >= 40 && statusPercentage < 50) {
                    statusService.updateValueForGivenKey(statusKey, statusValue.toString());

                } else if (statusPercentage >= 50 && statusPercentage < 60) {
                    statusService.updateValueForGivenKey(statusKey, statusValue.toString());

                }  else if (statusPercentage >= 60 && statusPercentage < 70) {
                    statusService.updateValueForGivenKey(statusKey, statusValue.toString());

                }  else if (statusPercentage >= 70 && statusPercentage < 80) {
                    statusService.updateValueForGivenKey(statusKey, statusValue.toString());

                }  else if (statusPercentage >= 80 && statusPercentage < 90) {
                    statusService.updateValueForGivenKey(statusKey, statusValue.toString());

                }  else if (statusPercentage >= 90 && statusPercentage < 95) {
                    statusService.updateValueForGivenKey(statusKey, statusValue.toString());

                }
            } catch (InvalidDataException e) {
                log.debug("Import test case - update status excption : " + e.getMessage(), e);
            }

            MutableIssue issueObject = null;
            Issue issue = null;
            if (caseBean != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Test case Summary : " + caseBean.getSummary());
                    log.debug("Test case Key : " + caseBean.getKey());
                }
                try {
                    boolean updateIssue = false;
                    // A missing key means create; any key, even one naming a non-existent issue,
                    // means update.
                    if (caseBean.getKey() == null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Test case Key not available hence create the Test case ");
                        }
                        issueObject = issueFactory.getIssue();
                        // importProject holds a numeric project id; a non-numeric value throws
                        // NumberFormatException, which lands in the generic catch below as a
                        // failure row.
                        issueObject.setProjectObject(projectManager.getProjectObj(Long.valueOf(importProject)));
                        log.debug("testCaseIssueConstant.getName() : " + testCaseIssueConstant.getName());
                        // Any type name other than the test case name falls through to the
                        // requirement type.
                        if(caseBean.getSynapseIssueType().equals(testCaseIssueConstant.getName())) {
                            issueObject.setIssueTypeId(testCaseIssueConstant.getId());
                        } else {
                            issueObject.setIssueTypeId(requirementIssueConstant.getId());
                        }

                        issueObject =  populateIssueObjects(issueObject, caseBean);
                        // Field population happens before the issue is stored, so the helpers set
                        // values on the unsaved object; the created id and key are then copied
                        // back onto the bean.
                        issue = issueManager.createIssueObject(loggedInUser, issueObject);
                        caseBean.setIssueId(issue.getId());
                        caseBean.setKey(issue.getKey());
                        caseBean.setAction("create");

                    } else {
                        updateIssue = true;
                        caseBean.setAction("update");
                        if (log.isDebugEnabled()) {
                            log.debug("Test case Key available hence update the Test case ");
                        }
                        issue = issueManager.getIssueObject(caseBean.getKey());
                        // Checked before the null and type checks below; lacking edit permission
                        // produces a failure row with a permission message.
                        boolean permission = permissionUtil.hasEditPermission(issue);
                        if(!permission) {
                            log.debug("Issue has no edit permission for this user : " + caseBean.getKey());
                            throw new DataAccessException(i18nHelper.getText("servererror.rest.no.edit.permission", caseBean.getKey()));

                        } else if (issue != null && (issue.getIssueType().getId().equals(testCaseIssueConstant.getId()) || issue.getIssueType().getId().equals(requirementIssueConstant.getId()))) {
                            if (log.isDebugEnabled()) {
                                log.debug("issue key : " + issue.getKey());
                                log.debug("issue id : " + issue.getId());
                            }
                            issueObject = issueManager.getIssueObject(issue.getId());
                            issueObject = populateIssueObjects(issueObject, caseBean);
                            // Fires the issue-updated event, and the final true asks Jira to send
                            // notification mail for the change.
                            issue = issueManager.updateIssue(loggedInUser,
                                    issueObject, EventDispatchOption.ISSUE_UPDATED, true);
                            if (log.isDebugEnabled()) {
                                log.debug("issue key : " + issue.getKey());
                                log.debug("issue id : " + issue.getId());
                                log.debug("reporter id : " + issue.getReporter());
                            }
                            caseBean.setIssueId(issueObject.getId());
                        } else {
                            throw new DataAccessException(i18nHelper.getText("synapse.import.error.issue.notfound",  caseBean.getKey()));
                        }
                    }
                    // Reached only when nothing above threw.
                    recordNoToIssueIdMap.put(caseBean.getRecordNo(), caseBean.getIssueId());
                    // Labels are applied only after the issue exists. A blank key is treated as
                    // not found, and the record-map entry put just above stays in place.
                    if (issue != null && StringUtils.isNotBlank(issue.getKey())) {
                        populateLabels(caseBean, issueObject);
                    } else {
                        log.debug("Issue not found : " + caseBean.getKey());
                        throw new DataAccessException(i18nHelper.getText("synapse.import.error.issue.notfound",  caseBean.getKey()));
                    }
                } catch (CreateException e) {
                    addErrorToFailureBean(caseBean, issue, i18nHelper.getText("synapse.import.error.issue.createfailure"),e.getMessage());
                    log.debug("Import test case excption : " + e.getMessage(), e);
                } catch (DataAccessException e) {
                    addErrorToFailureBean(caseBean, issue, i18nHelper.getText("synapse.import.error.issue.createfailure"),e.getMessage());
                    log.debug("Import test case excption : " + e.getMessage(), e);
                } catch (Exception e) {
                    addErrorToFailureBean(caseBean, issue, i18nHelper.getText("synapse.import.error.issue.createfailure"),e.getMessage());
                    log.debug("Import test case excption : " + e.getMessage(), e);
                }
            }
            counter++;
        }
        // Stored on the shared response bean so that linkRecords, run later, can resolve record
        // numbers.
        importBeans.setRecordNoToIssueIdMap(recordNoToIssueIdMap);
        return allIssues;
    }


    /**
     * Jira system fields are always set; custom fields are touched only when the bean carries
     * custom field data.
     */
    private MutableIssue populateIssueObjects(MutableIssue issueObject, ImportBean caseBean) {
        if (log.isDebugEnabled()) {
            log.debug("populateIssueObjects starts..");
        }
        issueObject = jiraFieldHelper.populateJiraFields(issueObject, caseBean);
        if(caseBean.getCustomField() != null) {
            issueObject = customFieldHelper.populateCustomFields(issueObject, caseBean);
        }
        return issueObject;
    }

    /**
     * Sets labels on the saved issue, plus custom label fields when present, then reindexes it so
     * that search reflects the new values. An indexing failure is only logged and does not become
     * a failure row.
     */
    private void populateLabels(ImportBean caseBean,MutableIssue issueObject) {
        jiraFieldHelper.setLabels(issueObject, caseBean.getLabel());
        if(caseBean.getCustomField() != null) {
            customFieldHelper.setLabels(caseBean, issueObject);
        }
        try {
            issueIndexingService.reIndex(issueObject);
        } catch (IndexException e) {
            log.debug(e.getMessage(), e);
        }
    }



}
