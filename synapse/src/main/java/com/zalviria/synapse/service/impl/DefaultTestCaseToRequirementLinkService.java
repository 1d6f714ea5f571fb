/*
 * Reads and changes links between test case issues and requirement issues. Storage goes through
 * the TestCaseManager, and issue keys are resolved through the IssueManager. The key-based methods
 * look issues up case-insensitively. Bulk lookups skip keys that do not resolve, while delinking
 * rejects bad input with a localized InvalidDataException. Linking is handed to a new
 * TestCaseToRequirementLinkServiceHelper on each call, built from the same injected collaborators.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.manager.TestCaseManager;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class DefaultTestCaseToRequirementLinkService implements TestCaseToRequirementLinkService{
    private final TestCaseManager testcaseManager; 
    private final IssueManager issueManager;
    private final I18nHelper i18n;
    private final SynapseConfig synapseConfig;
    private final PermissionUtil permissionUtil;
    private static final Logger log = Logger.getLogger(DefaultTestCaseToRequirementLinkService.class);

    /**
     * All five collaborators are also passed on to the helper that linkRequirement creates, so
     * each one must be non-null for linking to work.
     */
    public DefaultTestCaseToRequirementLinkService(TestCaseManager testcaseManager, IssueManager issueManager, I18nHelper i18n, SynapseConfig synapseConfig, PermissionUtil permissionUtil){
        this.testcaseManager = testcaseManager;
        this.issueManager = issueManager;
        this.i18n = i18n;
        this.synapseConfig = synapseConfig;
        this.permissionUtil = permissionUtil;
    }
    
    /**
     * A null test case gives an empty list instead of an exception, unlike getRequirements. This
     * lets getExclusionIssueList pass along a lookup result that may be null.
     */
    public List<Long> getRequirementIds(Issue testcaseIssue){
        log.info("Retrieving Requirement Ids for testcase : "+ testcaseIssue);
        if(testcaseIssue != null){
            return testcaseManager.getRequirementIds(testcaseIssue);
        }
        return Collections.emptyList();
    }
    
    /**
     * Stored requirement ids are turned into Issue objects by
     * PluginUtil.convertToIssueObjectsWithViewPermission. A null test case throws an
     * InvalidDataException whose message uses the configured "Test Case" property value.
     */
    public List<Issue> getRequirements(Issue testcaseIssue) throws InvalidDataException{
        log.info("Retrieving Requirement issue for testcase : "+ testcaseIssue);
        if(testcaseIssue != null){
            List<Long> reqIds = testcaseManager.getRequirementIds(testcaseIssue);
            return PluginUtil.convertToIssueObjectsWithViewPermission(reqIds);
        }else{
            log.debug("testcaseIssue argument received as NULL");
            throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
                    synapseConfig.getPropertyValue("Test Case")));
        }
    }

    /**
     * Uses the logged-in user from the Jira authentication context and delegates to the overload
     * that takes an explicit user.
     */
    public List<Issue> linkRequirement(String testcaseIssueKey, List<String> requirementIssueKeys) throws InvalidDataException {
        return linkRequirement(testcaseIssueKey, requirementIssueKeys, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }
    
    public List<Issue> linkRequirement(String testcaseIssueKey, List<String> requirementIssueKeys, ApplicationUser user) throws InvalidDataException {
        // The debug message is built only when debug logging is enabled, so the string is not
        // assembled on every call.
        if(log.isDebugEnabled()){
            StringBuilder builder = new StringBuilder();
            builder.append("Creating links between testcase : ");
            builder.append(testcaseIssueKey);
            builder.append(" and requirements :");
            builder.append(requirementIssueKeys);
            log.debug(builder.toString());
        }
        
        // A new helper is built for every call, so no link state is carried between calls.
        TestCaseToRequirementLinkServiceHelper helper= new TestCaseToRequirementLinkServiceHelper(issueManager,synapseConfig,permissionUtil, i18n, testcaseManager);
        return helper.linkTestCaseToRequirements(testcaseIssueKey, requirementIssueKeys,user);
    }
    
    public void delinkRequirement(String testcaseIssueKey, String requirementIssueKey) throws InvalidDataException{
        if(log.isDebugEnabled()){
            StringBuilder builder = new StringBuilder();
            builder.append("Deleting link between testcase:");
            builder.append(testcaseIssueKey);
            builder.append(" and requirement :");
            builder.append(requirementIssueKey);
            log.debug(builder.toString());
        }
        // Checks run in a fixed order. A null test case key throws "noinput", and an unknown test
        // case key throws "invalid.issuekey". A null requirement key then throws "noinput" with
        // the requirement label, and an unknown requirement key throws "invalid.issuekey". For
        // example, ("TC-1", "REQ-9") with no REQ-9 throws invalid.issuekey naming "REQ-9". The
        // manager is called only when both keys resolve.
        Issue testcaseIssue = null;
        if(testcaseIssueKey != null){
            testcaseIssue = issueManager.getIssueByKeyIgnoreCase(testcaseIssueKey);
            if(testcaseIssue != null){
                if(requirementIssueKey != null){
                    Issue requirementIssue  = issueManager.getIssueByKeyIgnoreCase(requirementIssueKey);
                    if(requirementIssue != null){
                        
                        testcaseManager.delinkRequirement(testcaseIssue, requirementIssue);
                        
                    }else{
                        log.debug("No issueobject found, invalid requirementkey received "+requirementIssueKey);
                        throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuekey",requirementIssueKey));
                    }
                }else{
                    log.debug("requirementIssue object received NULL");
                    throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
                            synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
                }
            }else{
                log.debug("No issueobject found, invalid testcasekey received "+testcaseIssueKey);
                throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuekey",testcaseIssueKey));
            }
        }else{
            log.debug("testcaseIssueKey received NULL");
            throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
                    synapseConfig.getPropertyValue("Test Case")));
        }
    }
    
    /**
     * Builds the ids to exclude from an issue picker, which are the requirements already linked to
     * the given issue. Only argType "Issue" is handled; any other value returns null rather than
     * an empty list, so callers must check for null.
     */
    public List<Long> getExclusionIssueList(Long id, String argType){
        log.debug("Getting exclusion list for IssuePicker for Issue : "+id);
        if("Issue".equals(argType)){
            return getRequirementIds(issueManager.getIssueObject(id));
        }
        return null;
    }

    /**
     * Delegates to the manager for the ids of all requirements that take part in a link.
     */
    public List<Long> getAllRequirements() {
        log.debug("Retrieving all linked requirements");
        return testcaseManager.getAllLinkedRequirements();
    }
    
    public List<Long> getAllTestCases() {
        log.debug("Retrieving all linked testcases");
        return testcaseManager.getAllLinkedTestCases();
    }
    
    public List<Long> getTestCasesInRequirement(List<String> reqKeys){
        log.debug("Retrieving testcases for the given requirements :"+reqKeys);
        // Null or empty input returns an empty list without calling the manager.
        if(reqKeys != null && reqKeys.size() > 0){
            List<Long> validatedReqIds = new ArrayList<Long>();
            // Keys that do not resolve are dropped without error. For example, ["REQ-1", "BAD"]
            // where only REQ-1 exists sends one id. If no key resolves, the manager receives an
            // empty list.
            for(String reqKey : reqKeys){
                Issue issue = issueManager.getIssueByKeyIgnoreCase(reqKey);
                if(issue != null){
                    validatedReqIds.add(issue.getId());
                }
            }
            return testcaseManager.getTestCasesInRequirement(validatedReqIds);
        }
        return Collections.emptyList();
    }
    
    public List<Long> getRequirementsInTestCase(List<String> tcKeys){
        log.debug("Retrieving requirements for the given testcases :"+tcKeys);
        // Mirrors getTestCasesInRequirement in the other direction. Unresolved test case keys are
        // skipped, and the surviving ids are passed to the manager to find their requirements.
        if(tcKeys != null && tcKeys.size() > 0){
            List<Long> validatedTCIds = new ArrayList<Long>();
            for(String tcKey : tcKeys){
                Issue issue = issueManager.getIssueByKeyIgnoreCase(tcKey);
                if(issue != null){
                    validatedTCIds.add(issue.getId());
                }
            }
            return testcaseManager.getRequirementsInTestCase(validatedTCIds);
        }
        return Collections.emptyList();
    }

}
