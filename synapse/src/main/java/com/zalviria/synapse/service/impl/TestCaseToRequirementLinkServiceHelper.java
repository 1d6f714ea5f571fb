/*
 * Validates a test case key and a list of requirement keys, then links each requirement to that
 * test case and returns the requirements that were actually linked. Every key must resolve to an
 * issue of the configured type that the user can view. All requirement keys are checked before any
 * link is made, so one bad key in the list stops the whole call with nothing linked. Each
 * successful link also writes a change log entry on the requirement. Every rejection is raised as
 * an InvalidDataException carrying a localized message.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.helper.ChangeLogUtil;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.manager.TestCaseManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TestCaseToRequirementLinkServiceHelper {
    private static final Logger log = Logger.getLogger(TestCaseToRequirementLinkServiceHelper.class);
    private final IssueManager issueManager;
    private final SynapseConfig synapseConfig;
    private final PermissionUtil permissionUtil;
    private final I18nHelper i18n;
    private final TestCaseManager testCaseManager;

    public TestCaseToRequirementLinkServiceHelper(IssueManager issueManager, SynapseConfig synapseConfig, PermissionUtil permissionUtil,
            I18nHelper i18nHelper, TestCaseManager testCaseManager) {
        this.issueManager = issueManager;
        this.synapseConfig = synapseConfig;
        this.permissionUtil = permissionUtil;
        this.i18n = i18nHelper;
        this.testCaseManager = testCaseManager;
    }

    /**
     * The returned list can be shorter than the input, because requirements whose link call
     * returns false are left out. A null test case key, a null or empty requirement list, an
     * unknown key, a wrong issue type or a missing view permission each throw before any linking
     * happens.
     */
    public List<Issue> linkTestCaseToRequirements(String testcaseIssueKey, List<String> requirementIssueKeys, ApplicationUser user) throws InvalidDataException {
        Issue testcaseIssue = null;
        if(testcaseIssueKey != null) {
            // The lookup ignores case, so "tc-1" and "TC-1" find the same issue.
            testcaseIssue = issueManager.getIssueByKeyIgnoreCase(testcaseIssueKey);
            if(testcaseIssue == null) {
                log.debug("No issueobject found, invalid testcaseIssueKey :"+testcaseIssueKey);
                throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuekey",testcaseIssueKey));
            }else if(!this.synapseConfig.getIssueTypeIds("Test Case").contains(testcaseIssue.getIssueType().getId())){
                log.debug("Issue key is not of Test Case type :"+testcaseIssueKey);
                throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuetype",testcaseIssueKey, SynapseIssueType.TEST_CASE.getName()));
            }else if(!this.permissionUtil.hasViewPermission(testcaseIssue, user)) {
                log.debug("Permission Violation! User does not have view permission on issue:"+testcaseIssue.getKey());
                throw new InvalidDataException(i18n.getText("synapse.common.message.permission.error", testcaseIssue.getKey()));
            }
        }else {
            log.debug("testcaseIssueKey received NULL");
            throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", this.synapseConfig.getPropertyValue("Test Case")));
        }
        // A null list and an empty list are treated the same and both fall through to the error at
        // the end.
        if(requirementIssueKeys != null && requirementIssueKeys.size() > 0) {
            List<Issue> requirementIssues = new ArrayList<>();
            // This first pass only validates and collects the issues. Duplicate keys are kept, so
            // the same requirement is added once for each time its key appears.
            for(String requirementIssueKey : requirementIssueKeys){
                Issue requirementIssue = issueManager.getIssueByKeyIgnoreCase(requirementIssueKey);
                if(requirementIssue == null) {
                    log.debug("No issueobject found, invalid requirementkey : "+requirementIssueKey);
                    throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuekey",requirementIssueKey));
                }else if(!this.synapseConfig.getIssueTypeIds("Requirement").contains(requirementIssue.getIssueType().getId())){
                    log.debug("Not a valid Requirement type");
                    throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuetype",requirementIssueKey,this.synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey()).toString()));
                }else if(!this.permissionUtil.hasViewPermission(requirementIssue, user)) {
                    log.debug("Permission Violation! User does not have view permission on issue:"+requirementIssue.getKey());
                    throw new InvalidDataException(i18n.getText("synapse.common.message.permission.error", requirementIssue.getKey()));
                }
                requirementIssues.add(requirementIssue);
            }
            List<Issue> returnIssues = new ArrayList<>();
            // Linking starts only after the whole list has passed validation.
            for(Issue requirementIssue : requirementIssues) {
                boolean result = this.testCaseManager.linkRequirement(testcaseIssue, requirementIssue);
                // A false result leaves the requirement out of the returned list and skips its
                // change log entry.
                if(result)
                {
                    returnIssues.add(requirementIssue);
                    // The change log is written on the requirement, with the test case key
                    // recorded as the new value.
                    ChangeLogUtil.create(requirementIssue, "custom", "Add Test Cases", null, null, null, new StringBuffer().append(testcaseIssue.getKey()).toString());
                }
            }
            log.debug("Returning requirement issues : "+returnIssues);
            return returnIssues;
        }else {
            log.debug("requirementIssueKey received NULL");
            throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", this.synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
    }
}
