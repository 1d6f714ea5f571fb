/*
 * Prepares the data for a clone dialog for one of three kinds of issue: requirement, test case or
 * test plan. Each doShow method looks up the issue named by currentIssueKey and copies its
 * summary. It then sets a fixed entity code and a localized title, and builds a fresh list of
 * enabled SynapseOption entries naming related items that may be cloned along with it. The test
 * case and test plan variants also turn off the summary prefix. sourcePage, origin, referrer and
 * treeId are never read by the dialog methods and are only passed back out through their getters.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.SynapseOption;

import java.util.ArrayList;
import java.util.List;

public class SynapseIssueCloneAction extends JiraWebActionSupport {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Bound from the request and returned unchanged by getSourcePage; no dialog method uses it.
     */
    private String sourcePage;    
    private String issueSummary;
    private String currentIssueKey;
    /**
     * Fixed code naming the kind of issue being cloned. Each doShow method overwrites it with its
     * own value.
     */
    private String cloneEntity;
    private String cloneEntityName;
    
    // there are options to clone associated issue 
    List<SynapseOption> synapseOptions;
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    
    // Used to decide whether or not to prefix cloned summary
    private boolean prefix = true;
    private String origin;
    private String referrer;
    private String treeId;
    
    public SynapseIssueCloneAction(IssueManager issueManager, I18nHelper i18nHelper) {
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
    }
    
    /**
     * If no issue exists for the key, issueSummary keeps any value already bound through
     * setIssueSummary. Otherwise the stored summary replaces it. Two options are offered, child
     * requirements and test cases, and both are enabled.
     */
    public String doShowRequirementClone() {
        Issue requirement = issueManager.getIssueObject(currentIssueKey);
        if (requirement != null) {
            this.issueSummary = requirement.getSummary();
        }
        this.cloneEntity = "REQUIREMET";
        this.cloneEntityName = i18nHelper.getText("synapse.clone.issue.title.requirement");
        
        //Setup dialog options
        synapseOptions = new ArrayList<SynapseOption>();
        SynapseOption option = new SynapseOption();
        option.setKey("childRequirement");
        option.setValue(i18nHelper.getText("synapse.clone.issue.option.requirement.child.requirement"));
        option.setEnabled(true);
        synapseOptions.add(option);
        option = new SynapseOption();
        option.setKey("testCases");
        option.setValue(i18nHelper.getText("synapse.clone.issue.option.requirement.test.cases"));
        option.setEnabled(true);
        synapseOptions.add(option);
        
        return "success";
    }
    
    /**
     * Same lookup and fallback as the requirement dialog. The two options are requirements and
     * test suites, both enabled.
     */
    public String doShowTestCaseClone() {
        Issue requirement = issueManager.getIssueObject(currentIssueKey);
        if (requirement != null) {
            this.issueSummary = requirement.getSummary();
        }
        this.cloneEntity = "TEST_CASE";
        this.cloneEntityName = i18nHelper.getText("synapse.clone.issue.title.test.case");
        
        //Setup dialog options
        synapseOptions = new ArrayList<SynapseOption>();
        SynapseOption option = new SynapseOption();
        option.setKey("requirements");
        option.setValue(i18nHelper.getText("synapse.clone.issue.option.test.case.requirements"));
        option.setEnabled(true);
        synapseOptions.add(option);
        option = new SynapseOption();
        option.setKey("testSuites");
        option.setValue(i18nHelper.getText("synapse.clone.issue.option.test.case.suite"));
        option.setEnabled(true);
        synapseOptions.add(option);
        // Test case should not have prefix
        this.prefix = false;
        
        return "success";
    }
    
    /**
     * Prepares the clone dialog for a test plan.
     * 
     * @return the action result
     */
    public String doShowTestPlanClone() {
        // Offers a single enabled option for cycles. The title comes from the test plan message
        // key.
        Issue requirement = issueManager.getIssueObject(currentIssueKey);
        if (requirement != null) {
            this.issueSummary = requirement.getSummary();
        }
        this.cloneEntity = "TEST_PLAN";
        this.cloneEntityName = i18nHelper.getText("synapse.clone.issue.title.test.plan");
        
        //Setup dialog options
        synapseOptions = new ArrayList<SynapseOption>();
        SynapseOption option = new SynapseOption();
        option.setKey("cycles");
        option.setValue(i18nHelper.getText("synapse.clone.issue.option.test.plan.cycles"));
        option.setEnabled(true);
        synapseOptions.add(option);
        // Test plan should not have prefix
        this.prefix = false;
        
        return "success";
    }
    
    /* Getters and Setters */
    public String getSourcePage() {
        return sourcePage;
    }
    public void setSourcePage(String sourcePage) {
        this.sourcePage = sourcePage;
    }
    public String getIssueSummary() {
        return issueSummary;
    }
    public void setIssueSummary(String issueSummary) {
        this.issueSummary = issueSummary;
    }
    public String getCurrentIssueKey() {
        return currentIssueKey;
    }
    public void setCurrentIssueKey(String currentIssueKey) {
        this.currentIssueKey = currentIssueKey;
    }

    public String getCloneEntityName() {
        return cloneEntityName;
    }

    public List<SynapseOption> getSynapseOptions() {
        return synapseOptions;
    }
    
    public String getCloneEntity() {
        return cloneEntity;
    }

    /**
     * Returns false after doShowTestCaseClone or doShowTestPlanClone has run on this action. In
     * every other case it returns true.
     */
    public boolean isPrefix() {
        return prefix;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }
    
    public String getTreeId() {
        return treeId;
    }

    public void setTreeId(String treeId) {
        this.treeId = treeId;
    }
    
}
