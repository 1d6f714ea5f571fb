/*
 * Handles the clone dialog's submit. Request parameters arrive through the setters. doExecute
 * resolves the source issue, picks a parameter bean subclass by the entity value and fills in its
 * entity-specific options. It then adds the options common to all entities and the logged-in user,
 * and asks SynapseIssueCloneService for the clone. On success the browser is redirected to the new
 * issue; on any failure one generic error message is added and ERROR returned.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.IssueCloneParamBean;
import com.zalviria.synapse.bean.RequirementCloneParamBean;
import com.zalviria.synapse.bean.TestCaseCloneParamBean;
import com.zalviria.synapse.bean.TestPlanCloneParamBean;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.SynapseIssueCloneService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;

import org.apache.commons.lang3.StringUtils;

/**
 * Submit of the clone dialog that SynapseIssueCloneAction shows: the dialog's entity, summary and
 * option keys are handed to SynapseIssueCloneService, then the new issue is shown.
 */
public class CloneSynapseIssueAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;
    /**
     * The requirement and link services are used here only to be handed to the requirement bean.
     */
    private final SynapseIssueCloneService cloneService;
    private final IssueManager issueManager;
    private final RequirementService requirementService;
    private final TestCaseToRequirementLinkService testCaseService;

    /**
     * Source issue key from the dialog; a null or unknown key ends in ERROR.
     */
    private String currentIssueKey;
    private String cloneEntity;
    private String newSummary;
    /**
     * Option flags stay false unless their setter is called. Each entity reads only its own subset
     * besides the common ones.
     */
    private boolean prefix;
    private boolean attachments;
    private boolean links;
    private boolean subtasks;
    private boolean customFields;
    private boolean childRequirement;
    private boolean testCases;
    private boolean requirements;
    private boolean testSuites;
    private boolean cycles;

    public CloneSynapseIssueAction(SynapseIssueCloneService cloneService, IssueManager issueManager,
            RequirementService requirementService, TestCaseToRequirementLinkService testCaseService) {
        this.cloneService = cloneService;
        this.issueManager = issueManager;
        this.requirementService = requirementService;
        this.testCaseService = testCaseService;
    }

    @Override
    protected String doExecute() {
        // The key is checked for null before the lookup, and a blank summary is rejected as well.
        Issue issue = currentIssueKey == null ? null : issueManager.getIssueObject(currentIssueKey);
        if (issue == null || StringUtils.isBlank(newSummary)) {
            addErrorMessage(getText("synapse.common.web.ui.error"));
            return ERROR;
        }
        IssueCloneParamBean param;
        // Only the exact values REQUIREMET, TEST_CASE and TEST_PLAN are accepted; anything else,
        // null included, is an error. Flags that belong to the other entities are ignored.
        if ("REQUIREMET".equals(cloneEntity)) {
            RequirementCloneParamBean requirement = new RequirementCloneParamBean();
            requirement.setChildRequirements(childRequirement);
            requirement.setTestCases(testCases);
            // Only the requirement bean is given the requirement and link services.
            requirement.setRequirementService(requirementService);
            requirement.setTestCaseService(testCaseService);
            param = requirement;
        } else if ("TEST_CASE".equals(cloneEntity)) {
            TestCaseCloneParamBean testCase = new TestCaseCloneParamBean();
            testCase.setRequirements(requirements);
            testCase.setTestSuites(testSuites);
            param = testCase;
        } else if ("TEST_PLAN".equals(cloneEntity)) {
            TestPlanCloneParamBean testPlan = new TestPlanCloneParamBean();
            testPlan.setCycles(cycles);
            param = testPlan;
        } else {
            addErrorMessage(getText("synapse.common.web.ui.error"));
            return ERROR;
        }
        // Common options are set after the branch, so every accepted entity gets them.
        param.setCloneEntity(cloneEntity);
        param.setIssue(issue);
        param.setNewSummary(newSummary);
        param.setPrefix(prefix);
        param.setAttachments(attachments);
        param.setLinks(links);
        param.setSubtasks(subtasks);
        param.setCustomFields(customFields);
        param.setUser(getLoggedInUser());
        // A null key from the service is treated as a failed clone.
        String newKey = cloneService.clone(param);
        if (newKey == null) {
            addErrorMessage(getText("synapse.common.web.ui.error"));
            return ERROR;
        }
        // Redirects to the new issue's browse page, for example /browse/ABC-124.
        return getRedirect("/browse/" + newKey);
    }

    public String getCurrentIssueKey() {
        return currentIssueKey;
    }

    public void setCurrentIssueKey(String currentIssueKey) {
        this.currentIssueKey = currentIssueKey;
    }

    public void setCloneEntity(String cloneEntity) {
        this.cloneEntity = cloneEntity;
    }

    public void setNewSummary(String newSummary) {
        this.newSummary = newSummary;
    }

    public void setPrefix(boolean prefix) {
        this.prefix = prefix;
    }

    public void setAttachments(boolean attachments) {
        this.attachments = attachments;
    }

    public void setLinks(boolean links) {
        this.links = links;
    }

    public void setSubtasks(boolean subtasks) {
        this.subtasks = subtasks;
    }

    public void setCustomFields(boolean customFields) {
        this.customFields = customFields;
    }

    public void setChildRequirement(boolean childRequirement) {
        this.childRequirement = childRequirement;
    }

    public void setTestCases(boolean testCases) {
        this.testCases = testCases;
    }

    public void setRequirements(boolean requirements) {
        this.requirements = requirements;
    }

    public void setTestSuites(boolean testSuites) {
        this.testSuites = testSuites;
    }

    public void setCycles(boolean cycles) {
        this.cycles = cycles;
    }
}
