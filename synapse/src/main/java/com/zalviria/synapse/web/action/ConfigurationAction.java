/*
 * Backs an administration page that maps issue types to requirements and bugs, chooses projects
 * and tester and test lead project roles, and sets several on/off flags and two limits. The show
 * step prepares issue types and a custom field, then loads stored values through ConfigService and
 * SynapseConfig into fields that the page reads through getters. On submit, setters fill the form
 * fields and doSaveConfiguration reruns validation. It then turns each setting into a
 * ConfigMapInputBean keyed by a config name, hands the whole list to ConfigService.addConfig and
 * redirects to the show URL. A success message crosses that redirect in the HTTP session, under
 * the key the show step reads and removes.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.ConfigMapInputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfigurationAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;
    private ConfigService configService;
    private I18nHelper i18nHelper;
    private SynapseConfig synapseConfig;
    private ConstantsManager constantsManager;
    private ProjectManager projectManager;
    private ProjectRoleManager projectRoleManager;

    /**
     * Submitted multi-select values hold issue type ids for requirements and bugs. Validation
     * rejects a null or empty array and any id that appears in both.
     */
    private String[] reqMappedType;
    private String[] bugMappedType;
    /**
     * Ids shown as selected on the page. They are loaded from stored config on show and replaced
     * by the submitted arrays during validation, so a rejected form keeps the user's choices.
     */
    List<String> mappedRequirements;
    List<String> mappedBugs;
    private String[] mappedProjects;
    private String mappedTester;
    private String mappedTestLead;
    /**
     * For these flags only null versus non-null matters when saving; the text itself is never
     * read.
     */
    private String notifyTester;
    private String enableTestData;
    private String enableTimeTracking;
    /**
     * Kept as text. Validation only checks that they are not blank, and no numeric parse happens
     * in this class.
     */
    private String maximumImport;
    private String maximumIssueResult;
    private String successMessage;
    /**
     * Non-null stores Y on save. On show it holds the raw stored value, or null when no mapping
     * exists.
     */
    private String legacyAutomation;   

    private static final Logger log = Logger.getLogger(ConfigurationAction.class);

    /**
     * Constructor called by spring for dependency injection
     * 
     * @param configService
     * @param synapseConfig
     * @param i18nHelper
     * @param constantsManager
     * @param projectManager
     * @param projectRoleManager
     */
    public ConfigurationAction(ConfigService configService,
            SynapseConfig synapseConfig, I18nHelper i18nHelper,
            ConstantsManager constantsManager, ProjectManager projectManager,
            ProjectRoleManager projectRoleManager) {
        this.configService = configService;
        this.i18nHelper = i18nHelper;
        this.synapseConfig = synapseConfig;
        this.constantsManager = constantsManager;
        this.projectManager = projectManager;
        this.projectRoleManager = projectRoleManager;
    }

    /**
     * Loads the stored configuration for display.
     * 
     * @return
     */
    public String doShowConfiguration() {
        // The issue types the form offers and the run status field exist before anything is mapped.
        configService.setupIssueTypes();
        configService.setupCustomField();
        // Read and removed at once, so the message set by a save appears on one page load only.
        Object savedMessage = getHttpRequest().getSession().getAttribute("synapse.config.success");
        if (savedMessage != null) {
            getHttpRequest().getSession().removeAttribute("synapse.config.success");
            setSuccessMessage(savedMessage.toString());
        }
        mappedTester = synapseConfig.getPropertyValue("synapse.config.projectrole.mapping.tester");
        mappedTestLead = synapseConfig.getPropertyValue("synapse.config.projectrole.mapping.testlead");
        // Each limit falls back to "100" when no mapping is stored; the mapping is fetched twice,
        // once to test for null and once to read it.
        if (configService.getConfigMapping("synapse.config.maximum.tc.import") != null) {
            maximumImport = configService.getConfigMapping("synapse.config.maximum.tc.import").getValue();
        } else {
            maximumImport = "100";
        }
        if (configService.getConfigMapping("synapse.config.maximum.issue.results") != null) {
            maximumIssueResult = configService.getConfigMapping("synapse.config.maximum.issue.results").getValue();
        } else {
            maximumIssueResult = "100";
        }
        // Pre-selects the stored ids so the form opens with the current mapping.
        mappedBugs = synapseConfig.getPropertyIds(SynapseIssueType.BUG.getKey());        
        mappedRequirements = synapseConfig.getPropertyIds(SynapseIssueType.REQUIREMENT.getKey());
        // Holds the stored text as it is, or null when nothing has been saved yet.
        if (configService.getConfigMapping("synapse.config.legacy.automation") != null) {
            legacyAutomation = configService.getConfigMapping("synapse.config.legacy.automation").getValue();
        } else {
            legacyAutomation = null;
        }
        return super.SUCCESS;
    }

    /**
     * Validation method for the page.
     * This method is called by Webworks during form validation.
     */
    @Override
    protected void doValidation() {
        if(log.isDebugEnabled()) {
            log.debug("Requirement type : " + reqMappedType);
            log.debug("Bug type : " + bugMappedType);
            log.debug("Project :" + mappedProjects);
            log.debug("Tester :" + mappedTester);
            log.debug("Test Lead :" + mappedTestLead);
        }
        // Each failed check adds its own message and checking continues, so one submit can report
        // several problems together.
        if(reqMappedType == null || reqMappedType.length == 0 ) {
            addErrorMessage(i18nHelper.getText("synapse.config.error.msg.valid.req"));
        }
        if(bugMappedType == null || bugMappedType.length == 0 ) {
            addErrorMessage(i18nHelper.getText("synapse.config.error.msg.valid.bug"));
        }
        if(mappedProjects == null || mappedProjects.length == 0 ) {
            addErrorMessage(i18nHelper.getText("synapse.config.error.msg.valid.project"));
        }
        // Only null is rejected for the roles; an empty string passes this check.
        if(mappedTester == null) {
            addErrorMessage(i18nHelper.getText("synapse.config.error.msg.valid.testerrole"));
        }
        if(mappedTestLead == null) {
            addErrorMessage(i18nHelper.getText("synapse.config.error.msg.valid.testleadrole"));
        }

        // isBlank rejects null, empty and whitespace-only text, so a value of " " fails.
        if(StringUtils.isBlank(maximumImport)) {
            addErrorMessage(i18nHelper.getText("synapse.config.error.msg.valid.maximumImport"));
        }
        if(StringUtils.isBlank(maximumIssueResult)) {
            addErrorMessage(i18nHelper.getText("synapse.config.error.msg.valid.maximumIssueResult"));
        }

        // reqTypes stays null when no requirement types were sent, and that skips the conflict
        // check below.
        List<String> reqTypes = null;
        if(reqMappedType != null) {
            reqTypes = Arrays.asList(reqMappedType);
            mappedRequirements = reqTypes;
        }
        if(bugMappedType != null) {
            if(reqTypes != null) {
                // Adds one message per id chosen as both requirement and bug, named by its issue
                // type name. For example, requirement [10, 11] with bug [11] reports type 11 once.
                for(String bugTypeId : bugMappedType) {
                    if(reqTypes.contains(bugTypeId)) {
                        addErrorMessage(i18nHelper.getText("synapse.config.error.msg.valid.conflict.type", synapseConfig.getIssueTypeNameById(bugTypeId)));
                    }
                }
            }
            // Assigned even when conflicts were found, so the redisplayed form keeps the bug
            // selection.
            mappedBugs = Arrays.asList(bugMappedType);
        }
    }

    /**
     * Validates and saves the submitted configuration.
     */
    public String doSaveConfiguration() {
        log.debug("Saving Configuration");
        // The steps below rely on these checks. When invalidInput is false, every array is
        // non-null and non-empty and neither role is null.
        doValidation();
        if(invalidInput()) {
            // The input result sends the user back to the form with the error messages and the
            // submitted values.
            return "input";
        }

        List<ConfigMapInputBean> configBeans = new ArrayList<ConfigMapInputBean>();

        //Requirement mapped type
        ConfigMapInputBean reqBean = new ConfigMapInputBean();
        reqBean.setKey(SynapseIssueType.REQUIREMENT.getKey());
        // List.toString gives "[10, 12]", and stripping the first and last character stores "10,
        // 12". The same comma-separated form is used for bugs and projects.
        String reqStr = Arrays.asList(reqMappedType).toString();
        reqStr = reqStr.substring(1, (reqStr.length())-1);
        reqBean.setValue(reqStr);
        reqBean.setType("ISSUE_TYPE");

        //Bug mapped type
        ConfigMapInputBean bugBean = new ConfigMapInputBean();
        bugBean.setKey(SynapseIssueType.BUG.getKey());
        String bugStr = Arrays.asList(bugMappedType).toString();
        bugStr = bugStr.substring(1, (bugStr.length())-1);
        bugBean.setValue(bugStr);
        bugBean.setType("ISSUE_TYPE");

        configBeans.add(reqBean);
        configBeans.add(bugBean);

        //Project mapping
        ConfigMapInputBean projectMappingBean = new ConfigMapInputBean();
        projectMappingBean.setKey("synapse.config.project.mapping");
        List<String> mappedProjectList = Arrays.asList(mappedProjects);
        // If "-1" is among the selected projects, all other selections are dropped and only "-1"
        // is stored. For example, [-1, 10000] becomes "[-1]" and then "-1".
        String projectStr = mappedProjectList.contains("-1") ? "[-1]" : mappedProjectList.toString();
        projectStr = projectStr.substring(1, (projectStr.length())-1);
        projectMappingBean.setValue(projectStr);
        projectMappingBean.setType("PROJECT");

        configBeans.add(projectMappingBean);


        //Tester mapping bean.
        ConfigMapInputBean testerMappingBean = new ConfigMapInputBean();
        testerMappingBean.setKey("synapse.config.projectrole.mapping.tester");
        // The role value is stored exactly as submitted, with no lookup against existing project
        // roles.
        testerMappingBean.setValue(mappedTester);
        testerMappingBean.setType("PROJECT_ROLE");

        //Test Lead mapping bean.
        ConfigMapInputBean testLeadMappingBean = new ConfigMapInputBean();
        testLeadMappingBean.setKey("synapse.config.projectrole.mapping.testlead");
        testLeadMappingBean.setValue(mappedTestLead);
        testLeadMappingBean.setType("PROJECT_ROLE");

        configBeans.add(testerMappingBean);
        configBeans.add(testLeadMappingBean);

        // Notify Tester
        log.debug("Received notifyTester:"+notifyTester);
        ConfigMapInputBean notifyTesterConfig = new ConfigMapInputBean();
        notifyTesterConfig.setKey("synapse.config.notify.tester");
        // Any non-null value, even an empty string, stores true; an absent parameter stores false.
        // The test data and time tracking flags below follow the same rule.
        if(notifyTester != null) {
            notifyTesterConfig.setValue("true");
        } else {
            notifyTesterConfig.setValue("false");
        }
        configBeans.add(notifyTesterConfig);

        // Enable Test Data
        ConfigMapInputBean testDataConfig = new ConfigMapInputBean();
        testDataConfig.setKey("synapse.config.testdata");
        if(enableTestData != null) {
            testDataConfig.setValue("true");
        } else {
            testDataConfig.setValue("false");
        }
        configBeans.add(testDataConfig);

        // Enable Time Tracking
        ConfigMapInputBean timeTrackingConfig = new ConfigMapInputBean();
        timeTrackingConfig.setKey("synapse.config.timetracking.flag");
        if(enableTimeTracking != null) {
            timeTrackingConfig.setValue("true");
        } else {
            timeTrackingConfig.setValue("false");
        }
        configBeans.add(timeTrackingConfig);

        //Maximum limit for importing TC.
        ConfigMapInputBean maximumlimitTCImportConfig = new ConfigMapInputBean();
        maximumlimitTCImportConfig.setKey("synapse.config.maximum.tc.import");
        // Falls back to "100", the same default the show step uses when nothing is stored.
        if(maximumImport != null) {
            maximumlimitTCImportConfig.setValue(maximumImport);
        } else {
            maximumlimitTCImportConfig.setValue("100");
        }
        configBeans.add(maximumlimitTCImportConfig);

        //Maximum limit for Issue results.
        ConfigMapInputBean maximumIssueResultConfig = new ConfigMapInputBean();
        maximumIssueResultConfig.setKey("synapse.config.maximum.issue.results");
        if(maximumIssueResult != null) {
            maximumIssueResultConfig.setValue(maximumIssueResult);
        } else {
            maximumIssueResultConfig.setValue("100");
        }
        configBeans.add(maximumIssueResultConfig);

        // Legacy Automation Result
        ConfigMapInputBean legacyResultConfig = new ConfigMapInputBean();
        legacyResultConfig.setKey("synapse.config.legacy.automation");
        log.debug("legacyAutomation : "+legacyAutomation);
        // Saved as Y or N rather than true or false; isLegacyAutomationEnabled reads it back by
        // comparing with Y.
        if(legacyAutomation != null) {
            legacyResultConfig.setValue("Y");
        } else {
            legacyResultConfig.setValue("N");
        }
        configBeans.add(legacyResultConfig);

        // Save the configuration
        configService.addConfig(configBeans);

        // The redirect below creates a new action, so the message is kept in the session and
        // picked up by the show step.
        getHttpRequest().getSession().setAttribute("synapse.config.success", i18nHelper.getText("synapse.config.success"));
        return returnComplete("/secure/ShowConfiguration.jspa");
    }


    /**
     * Exposes the PluginUtil license check to the page.
     */
    public boolean hasValidLicense() {
        return PluginUtil.hasValidLicense();
    }

    /**
     * Returns every issue type except those whose ids match the types named as test case and test
     * plan. If either name lookup returns null, nothing is excluded for that type.
     */
    public Collection<IssueType> getIssueTypes() {
        Collection<IssueType> filteredIssueTypes = new ArrayList<IssueType>();
        // Both lookups run once before the loop, so each issue type is compared against two fixed
        // ids.
        IssueConstant testCaseIssueConstant = ComponentAccessor.getConstantsManager().getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.TEST_CASE.getName());
        IssueConstant testPlanIssueConstant = ComponentAccessor.getConstantsManager().getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.TEST_PLAN.getName());
        for (IssueType issueType : constantsManager.getAllIssueTypeObjects()) {
            boolean isTestCase = false;
            boolean isTestPlan = false;

            if (testCaseIssueConstant != null) {
                if (testCaseIssueConstant.getId().equals(issueType.getId()))
                    isTestCase = true;
            }

            if (testPlanIssueConstant != null) {
                if (testPlanIssueConstant.getId().equals(issueType.getId()))
                    isTestPlan = true;
            }

            // A type is kept only if it matches neither id.
            if(!isTestCase && !isTestPlan) {
                // Only add if it is neither a test case nor a test plan
                filteredIssueTypes.add(issueType);
            }
        }

        return filteredIssueTypes;
    }

    public List<Project> getProjects() {
        // Returns all projects from the project manager, unfiltered.
        return projectManager.getProjectObjects();
    }

    public Collection<ProjectRole> getProjectRoles() {
        return projectRoleManager.getProjectRoles();
    }

    public List<String> getMappedRequirements() {
        return mappedRequirements;
    }

    public List<String> getMappedBugs() {
        return mappedBugs;
    }

    /**
     * Reads the stored project mapping as separate values from storage, not from the submitted
     * mappedProjects.
     */
    public List<String> getMappedProjectValues() {
        return synapseConfig.getPropertyValues("synapse.config.project.mapping");
    }

    /**
     * Gives the page the same key the save step writes the project mapping under.
     */
    public String getProjectMappingKey() {
        return "synapse.config.project.mapping";
    }

    /**
     * True only for the exact text "true"; null or any other stored value gives false.
     */
    public boolean isNotifyTesterConfigured() {
        String configValue = synapseConfig.getPropertyValue("synapse.config.notify.tester");
        if("true".equals(configValue)) {
            return true;
        }
        return false;
    }

    /**
     * Same exact-match rule as the notify flag, applied to the test data setting.
     */
    public boolean isEnableTestDataConfigured() {
        String configValue = synapseConfig.getPropertyValue("synapse.config.testdata");
        if("true".equals(configValue)) {
            return true;
        }
        return false;
    }

    /**
     * Same exact-match rule, applied to the time tracking flag.
     */
    public boolean isEnableTimeTrackingConfigured() {
        String configValue = synapseConfig.getPropertyValue("synapse.config.timetracking.flag");
        if("true".equals(configValue)) {
            return true;
        }
        return false;
    }

    /**
     * True only for Y, matching what the save step writes; null, N or any other text gives false.
     */
    public boolean isLegacyAutomationEnabled() {
        String configValue = synapseConfig.getPropertyValue("synapse.config.legacy.automation");
        if(configValue != null && configValue.equals("Y")) {
            return true;
        }
        return false;
    }

    public String[] getBugMappedType() {
        return bugMappedType;
    }

    /**
     * These setters are called with submitted form values before validation and saving read the
     * fields.
     */
    public void setBugMappedType(String[] bugMappedType) {
        this.bugMappedType = bugMappedType;
    }

    public String[] getReqMappedType() {
        return reqMappedType;
    }

    public void setReqMappedType(String[] reqMappedType) {
        this.reqMappedType = reqMappedType;
    }

    public String[] getMappedProjects() {
        return mappedProjects;
    }

    /**
     * Receives project ids, which can include "-1"; the save step treats that entry specially.
     */
    public void setMappedProjects(String[] mappedProjects) {
        this.mappedProjects = mappedProjects;
    }

    public String getMappedTester() {
        return mappedTester;
    }

    public void setMappedTester(String mappedTester) {
        this.mappedTester = mappedTester;
    }

    public String getMappedTestLead() {
        return mappedTestLead;
    }

    public void setMappedTestLead(String mappedTestLead) {
        this.mappedTestLead = mappedTestLead;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    /**
     * Set on show from the session message, and read by the page through the getter above.
     */
    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }

    public String getNotifyTester() {
        return notifyTester;
    }

    /**
     * Any value passed here, even an empty string, makes the save step store true.
     */
    public void setNotifyTester(String notifyTester) {
        this.notifyTester = notifyTester;
    }

    public String getEnableTestData() {
        return enableTestData;
    }

    public void setEnableTestData(String enableTestData) {
        this.enableTestData = enableTestData;
    }

    public String getEnableTimeTracking() {
        return enableTimeTracking;
    }

    public void setEnableTimeTracking(String enableTimeTracking) {
        this.enableTimeTracking = enableTimeTracking;
    }

    public String getMaximumImport() {
        return maximumImport;
    }

    /**
     * Stored as given after the blank check, for example "250" is saved as the text "250".
     */
    public void setMaximumImport(String maximumImport) {
        this.maximumImport = maximumImport;
    }

    public String getMaximumIssueResult() {
        return maximumIssueResult;
    }

    public void setMaximumIssueResult(String maximumIssueResult) {
        this.maximumIssueResult = maximumIssueResult;
    }

    public String getLegacyAutomation() {
        return legacyAutomation;
    }

    /**
     * Any non-null value, whatever its text, makes the save step store Y.
     */
    public void setLegacyAutomation(String legacyAutomation) {
        this.legacyAutomation = legacyAutomation;
    }

}
